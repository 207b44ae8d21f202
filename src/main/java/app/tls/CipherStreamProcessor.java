/*
 * Encrypts or decrypts bytes from a file, a caller's stream or an in-memory array, and writes the
 * result to a file, a caller's stream or an in-memory buffer. Settings arrive through fields or
 * through handleArgument name/value pairs, and each is applied to the engine only when
 * prepareEngine next runs. processStream opens both ends, passes each 256 KiB read through crypt,
 * then calls crypt once with bFinal set to flush held-back bytes and, for AEAD engines, handle the
 * tag. crypt runs prepareEngine lazily on the first call in a direction, and carries cryptState,
 * workBuffer, resultBuffer, usedIv and lastKey between calls. Setters that call resetState make
 * the next crypt call prepare the engine again.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Encrypts/Decrypts streams */
public class CipherStreamProcessor extends ConfigHandler {
	/**
	 * Selects the engine built by initEngineByType (0 to 12) and gates many branches: 6, 11 and 12
	 * count as block mode, 11 takes its IV length from nonceLength, and 12 takes rounds and
	 * variant.
	 */
	public int operation;
	/**
	 * Returns keyBits when set, otherwise the engine's current key size, so 0 means the engine's
	 * own value.
	 */
	public int getKeyBits() {
		int v = keyBits;
		return v == 0 ? queryKeySize() : v;
	}
	public int keyBits;
	public CipherBase engine;
	/**
	 * IV as configured, derived from a password or read from the head of a streaming decryption;
	 * usedIv holds the copy actually given to the engine.
	 */
	public ByteAccumulator iv = new ByteAccumulator();
	/**
	 * Also compared against the next IV by the streaming reuse check, and written ahead of the
	 * ciphertext when streaming encryption starts.
	 */
	public ByteAccumulator usedIv = new ByteAccumulator();
	public ByteAccumulator key = new ByteAccumulator();
	/**
	 * When set, encryption emits usedIv before the ciphertext, and decryption reads the IV from
	 * the first ivLength bytes of input instead of using iv.
	 */
	public boolean streaming;
	public ByteAccumulator inputData = new ByteAccumulator();
	/**
	 * Receives the bytes of an in-memory output stream when closeStreams closes it; getCacheBytes
	 * returns them.
	 */
	public ByteAccumulator cacheBuffer = new ByteAccumulator();
	public ByteAccumulator inputFile = new ByteAccumulator();
	/**
	 * On AEAD encryption the tag is appended to the output; on decryption the last tagLength/8
	 * input bytes are taken as the tag.
	 */
	public boolean appendTag;
	public ByteAccumulator outputFile = new ByteAccumulator();
	public ByteAccumulator password = new ByteAccumulator();
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	/**
	 * Collects the output of a single crypt call and is cleared at its start; workBuffer holds
	 * input carried over between calls until it can be processed.
	 */
	public ByteBuilder resultBuffer = new ByteBuilder();
	public ByteBuilder workBuffer = new ByteBuilder();
	public byte[] getCacheBytes() {
			return cacheBuffer.toBytes();
		}
	/**
	 * Zero means the engine's value (queryTagBits); hasTagLength pushes a nonzero value only when
	 * it differs from the engine's value. prepareEngine also sizes a password-derived key as
	 * getTagBits()/8.
	 */
	public int tagBits;
	/**
	 * Used with operation 7: setMode builds an engine for 0, 1 and 2, and setLanes decides the
	 * engine cast from it.
	 */
	public int mode = 0;
	/**
	 * IV length used by ivLength for operation 11; the constructor sets it to 12.
	 */
	public int nonceLength;
	public ByteAccumulator aad = new ByteAccumulator();
	public int paddingMode;
	/**
	 * With operation 11 it makes getModeCode return 1, taking the AEAD path, and passes
	 * initialCounter to the engine.
	 */
	public boolean hasNonce;
	public int rounds;
	/**
	 * Resets cryptState before the switch, so even a rejected value makes the next crypt call
	 * prepare again. Several inputs share a code: 2 and 5 map to 3, 3 and 7 map to 4. Value 6
	 * returns early and any value outside 0 to 9 throws 101.
	 */
	public final void setCipherMode(int v) {
		resetState();
		int p;
		switch (v) {
			case 0: p = 1; break;
			case 1: p = 2; break;
			case 2: // fall-through
			case 5: p = 3; break;
			case 3: // fall-through
			case 7: p = 4; break;
			case 4: p = 5; break;
			case 6: return; // leaves the engine's mode untouched
			case 8: p = 6; break;
			case 9: p = 7; break;
			default: throw new TlsException(
				101,
				MessageStrings2.lookup(1092, 19, 58));
		}

		// Reached only for values that were mapped to an engine mode code.
		CipherFactory.setMode(engine, p);
	}
	public int cryptState;
	/**
	 * Without the provider, makes prepareEngine build a different engine, passing 3 to the
	 * factory, for operation 0.
	 */
	public boolean fallback;
	/**
	 * Passed to setCipherMode. 6 with operation 0 selects stream mode, 9 with operation 0 is XTS,
	 * 9 also uses chunkSize as the processing unit, and 5 and 7 fix the block size at 8 in
	 * applyKeySize.
	 */
	public int cipherMode;
	public final void processStream(boolean encrypt) {
		// 0x40000 is 262144 bytes per read.
		byte[] buffer = new byte[0x40000];
		ByteAccumulator chunk = new ByteAccumulator();
		boolean reading = true;
		int nRead = 0;
		this.openStreams();
		try {
			while (reading) {
				nRead = this.inputStream.read(buffer);

				// read returns -1 at end of input, and the loop ends on any non-positive count.
				if (nRead > 0) {
					if (this.chunked) {
						chunk.reset();

						// Each read block is encrypted and encoded on its own, so the output is a
						// run of separately encoded pieces.
						if (encrypt) {
							byte[] encrypted = this.crypt(
								encrypt, buffer,
								nRead, false);

							HeaderUtil.encode(encrypted, encrypted.length, chunk);
							this.outputStream.write(
								chunk.toBytes(), 0,
								chunk.size());
						} else {
							// Each read block is decoded with StringUtil.fromBase64 on its own
							// before decryption.
							chunk.append(StringUtil.fromBase64(8, buffer, 0, nRead));
							this.outputStream.write(
								this.crypt(encrypt,
									chunk.toBytes(), chunk.size(),
									false));
						}
					} else {
						this.outputStream.write(this.crypt(encrypt, buffer, nRead, false));
					}
				} else {
					reading = false;
				}

				// addProgress ignores non-positive counts, so the final -1 adds nothing.
				this.addProgress(nRead);
			}

			// Decrypting must have passed the start of the data unless the operation is a block mode
			if (nRead <= 0 && !encrypt && this.cryptState != 3 && this.operation != 6) {
				// Reached when decryption never reached cryptState 3. For example, empty input
				// leaves cryptState at 0 because crypt was never called, and streaming input
				// shorter than the IV leaves it at 1.
				throw new TlsException(
					112,
					MessageStrings2.lookup(1039, 22, 39));
			}

			// The final call, with no data, flushes the bytes crypt held back and, for AEAD,
			// handles the tag.
			byte[] finalOutput = this.crypt(encrypt, ConfigHandler.EMPTY_BYTES, 0, true);

			// In chunked encryption the final piece is encoded like the others; in all other cases
			// it is written raw.
			if (this.chunked && encrypt) {
				chunk.reset();
				HeaderUtil.encode(finalOutput, finalOutput.length, chunk);
			} else {
				chunk.set(finalOutput);
			}

			this.outputStream.write(chunk.toBytes(), 0, chunk.size());
		} catch (IOException ex) {
			// Any I/O failure is rethrown as error 104 with the original message appended.
			throw new TlsException(
				104,
				MessageStrings2.lookup(1061, 31, 52) + TlsException.getMessage(ex));
		} finally {
			// Runs on success and failure alike; closeStreams closes only what openStreams marked
			// for closing.
			this.closeStreams();
		}
	}
	/**
	 * Resets cryptState, then maps 0→2, 1→3, 2→1, 3→4, 4→5. Any other value passes -1 to the
	 * engine.
	 */
	public final void setPaddingMode(int v) {
		resetState();
		int p;

		switch (v) {
			case 0: p = 2; break;
			case 1: p = 3; break;
			case 2: p = 1; break;
			case 3: p = 4; break;
			case 4: p = 5; break;
			default: p = -1; break;
		}

		CipherFactory.setPadding(engine, p);
	}
	/**
	 * True only for cipherMode 6 with operation 0. It fixes the IV at 12 bytes, enables the IV/key
	 * reuse check and selects the AEAD engine type.
	 */
	public final boolean streamModeSelected() {
		return cipherMode == 6 && operation == 0;
	}
	/**
	 * Set by openStreams; a value of 0 or -1 makes addProgress report -1 instead of a percentage.
	 */
	public long totalBytes;
	/**
	 * Operations 6, 11 and 12 make crypt process every buffered byte without holding a unit back,
	 * and hide the key-size setting in handleArgument.
	 */
	public final boolean isBlockMode() {
		return
			this.operation == 6 ||
				this.operation == 11 ||
				this.operation == 12;
	}

	/**
	 * When the caller supplied outputStream, openStreams copies this into closeOutput.
	 */
	public boolean autoCloseOutput;
	/**
	 * Builds the cipher used by crypt. It checks provider limits, may replace engine, applies
	 * mode, padding, tag length and key size, sets key and IV (derived from password when one is
	 * set), then AAD and tag expectations, and finally creates cipher. crypt calls it at the start
	 * of each direction.
	 */
	public final void prepareEngine(boolean encrypt) {

		boolean useAead;

		// With system crypto only operations 0 and 8 are allowed, and cipher modes 2 and 4 are
		// rejected.
		if (ConfigHandler.useProvider) {
			if (operation != 0 && operation != 8) {
				throw new TlsException(
					501,
					MessageStrings2.lookup(1237, 37, 40));
			}

			if (cipherMode == 4 || cipherMode == 2) {
				throw new TlsException(
					501,
					MessageStrings2.lookup(1274, 53, 86));
			}

			// With the provider, password derivation is allowed only when algorithmName contains
			// one of five looked-up names; otherwise the method throws 501 with the name in the
			// message.
			if (password.size() > 0 &&
				!this.algorithmName.contains(
					MessageStrings2.lookup(1327, 9, 32)) &&
				!this.algorithmName.contains(
					MessageStrings2.lookup(1336, 11, 90)) &&
				!this.algorithmName.contains(
					MessageStrings2.lookup(1347, 11, 68)) &&
				!this.algorithmName.contains(MessageStrings2.lookup(1358, 11, 118)) &&
				!this.algorithmName.contains(MessageStrings2.lookup(1369, 4, 12))) {
				ByteAccumulator bufErr = new ByteAccumulator();
				bufErr.append(MessageStrings2.lookup(1373, 116, 8),
					new Object[] {this.algorithmName.toText()});
				bufErr.append(MessageStrings2.lookup(1489, 6, 22));
				bufErr.append(MessageStrings2.lookup(1495, 53, 19));
				throw new TlsException(
					501,
					bufErr.toText());
			}
		}

		if (operation == 7) {
			// Operation 7 with mode 0 rejects keys over 2048 bits when paddingMode is 0, 3 or 4.
			if (mode == 0 && getKeyBits() > 2048) {
				if (paddingMode == 0 || paddingMode == 3 || paddingMode == 4) {
					throw new TlsException(
						119,
						MessageStrings2.lookup(578, 20, 31));
				}
			}

			// Pushes lanes into the engine type chosen by mode.
			setLanes(lanes);

			// Mode 1 engines also take extra.
			if (mode == 1) {
				((SegmentEngine) engine).extra = this.extra;
			}
		} else if (operation == 12) {
			((RoundsEngine) engine).variant = this.getVariant();

			try {
				((RoundsEngine) engine).setRounds(this.rounds);
			} catch (CryptoException cryptoException) {
				throw new TlsException(
					130,
					MessageStrings2.lookup(598, 42, 115));
			}
		}

		boolean bStream = streamModeSelected();
		// Mode codes 0 (stream mode) and 1 (operation 11 with hasNonce) use the AEAD engine and
		// calls.
		if (getModeCode() != 2) {
			useAead = true;
		} else {
			useAead = false;
		}

		if (useAead) {
			try {
				// Stream mode without the provider but with fallback uses the factory's alternate
				// construction and fixes the tag length at 256. A CryptoException in this block
				// leaves the previous engine in place.
				if (bStream) {
					if (!ConfigHandler.useProvider && this.fallback) {
						engine = CipherFactory.create(
							MessageStrings2.lookup(770, 7, 61),
							3);
						setTagLength(256);
					} else {
						engine = CipherFactory.create(
							MessageStrings2.lookup(777, 7, 65));
					}
				} else {
					engine = CipherFactory.create(
						MessageStrings2.lookup(784, 17, 46));
				}
			} catch (CryptoException err) {}
		} else if (operation == 0 &&
			!ConfigHandler.useProvider &&
			this.fallback) {

			try {
				engine = CipherFactory.create(
					MessageStrings2.lookup(801, 3, 37),
					3);
			} catch (CryptoException err) {
				throw new TlsException(
					101,
					err.getMessage());
			}
		}

		// cipherMode selects the engine's chaining mode and paddingMode its padding. Both
		// setters reset cryptState.
		setCipherMode(cipherMode);
		setPaddingMode(paddingMode);

		// Tag length and key size are pushed only when set and different from the engine's current
		// values.
		if (hasTagLength()) {
			setTagLength(tagBits);
		}

		if (hasExplicitKeySize()) {
			// setKeySize also resizes iv and usedIv to the IV length of the new key size.
			setKeySize(keyBits);
		}

		try {
			// For example, keyBits 256 outside stream mode and operations 11 and 12 gives ivLen
			// 32.
			int keyLen = getTagBits() / 8;
			int ivLen = ivLength(getKeyBits());

			/*
			 * If Deriving Key... overrules 'key' 'iv'
			 */
			if (password.size() > 0) {
				byte[] bufKey = new byte[keyLen];
				byte[] bufIV = new byte[ivLen];

				// Throws 101 unless algorithmName passes the name check.
				validateAlgorithm();

				// The digest name is algorithmName with '-' and '_' removed and upper-cased, so
				// "a-b_c" becomes "ABC".
				ByteAccumulator derivationName = new ByteAccumulator();
				derivationName.setText(algorithmName.toText());
				derivationName.replace("-", "");
				derivationName.replace("_", "");
				derivationName.setText(derivationName.toText()
					.toUpperCase(new Locale("")));

				int iterations = iterationCount;
				// -1 means unset: 10 iterations, or 10000 when the digest name contains the
				// looked-up string.
				if (iterations == -1) {
					iterations = 10;
					if (derivationName.indexOf(
						MessageStrings2.lookup(804, 4, 14)) >= 0) {
						iterations = 10000;
					}
				}

				ByteAccumulator saltBytes = new ByteAccumulator();

				/*
				 * Only decoded when the first two bytes pass the check
				 */
				if (this.salt.size() < 2 ||
					!HeaderUtil.isBase64Byte(this.salt.get(0)) ||
					!HeaderUtil.isBase64Byte(this.salt.get(1))) { /* No salt to decode */
				} else {
					saltBytes.set(StringUtil.fromBase64(8, this.salt.toBytes()));
				}

				CipherParams derivation = new CipherParams();

				if (saltBytes.size() > 0) {
					derivation.salt = saltBytes.toBytes();
				}

				derivation.digest = derivationName.toText();
				derivation.password = password.toText();
				// Fills bufKey and bufIV, which then replace key and iv at exactly keyLen and
				// ivLen bytes.
				derivation.derive(iterations, bufKey, bufIV, false);

				iv.setBytesLength(bufIV, ivLen);
				key.setBytesLength(bufKey, keyLen);
			}

			/*
			 * Prevent re-use of the same IV and KEY
			 */
			if (bStream &&
				encrypt &&
				usedIv.equalsBytes(
					iv.toBytes(),
					iv.size()) &&
				lastKey.equalsBytes(
					key.toBytes(),
					key.size())) {
				throw new TlsException(
					129,
					MessageStrings2.lookup(808, 39, 126));
			}

			// An empty key, whether never set or derived as zero bytes, throws 102.
			if (key.size() <= 0) {
				throw new TlsException(
					102,
					MessageStrings2.lookup(847, 17, 89));
			}

			CipherFactory.setKey(engine, key.toBytes());

			// usedIv is compared before it is replaced, so the check above sees the earlier
			// IV.
			usedIv.set(iv.toBytes());

			// Operation 6 and cipher modes 1 and 9 need no IV. Otherwise encryption generates a
			// random IV of ivLen bytes and decryption must be given one.
			if (operation != 6 &&
				cipherMode != 1 &&
				cipherMode != 9 &&
				usedIv.size() <= 0) {
				if (encrypt) {
					HeaderUtil.fillRandom(usedIv, ivLen);
				} else {
					throw new TlsException(
						103,
						MessageStrings2.lookup(864, 21, 69));
				}
			}
			
			// The IV goes to the engine only if one exists after the step above.
			if (usedIv.size() > 0) {
				// AEAD engines take the IV as a nonce, which they may reject. Others receive it
				// through setIv.
				if (useAead) {
					// The AEAD engine may refuse the nonce, which throws 123.
					if (!((AeadCipher) engine)
						.setNonce(usedIv.toBytes())) { throw new TlsException(
							123,
							MessageStrings2.lookup(885, 52, 124));}
				} else {
					engine.setIv(usedIv.toBytes());}}

			// Runs after the key and IV so the block size follows the cipher mode.
			applyKeySize();

			if (useAead) {
				// encodedAad holds encoded AAD. When present it is checked and decoded, replacing
				// anything set through setAad.
				if (encodedAad.size() > 0) {
					// Encoded AAD that fails isBase64 throws 127.
					if (!HeaderUtil.isBase64(
						encodedAad.toText())) {
						throw new TlsException(
							127,
							MessageStrings2.lookup(937, 39, 35));
					}

					aad.reset();
					HeaderUtil.decode(
						encodedAad.toText(),
						aad);
				}

				((AeadCipher) engine).setAad(
					aad.toBytes());

				// Decryption needs the expected tag from encTag, or a tag trailing the data when
				// appendTag is set. A tag length of zero or less needs neither.
				if (encrypt) {
					// lastKey is recorded only for streaming encryption, matching the reuse check
					// above.
					if (bStream) {
						/*
						 * Remember the key to detect re-use
						 */
						lastKey.setText(key.toText());
					}} else if (encTag.size() > 0) {
					((AeadCipher) engine).tag = encTag.toBytes();
				} else if (!appendTag && tagLength > 0) {
					throw new TlsException(
						126,
						MessageStrings2.lookup(976, 26, 76));
				}

				// A negative tagLength leaves the engine's MAC size unchanged.
				if (tagLength >= 0) {
					((AeadCipher) engine).setMacSize(
						tagLength);
				}
			}

			if (!useAead) {
				// Operation 11 on this path (hasNonce false) still receives initialCounter.
				if (operation == 11) {
					((KeyParams) engine).counter = initialCounter;
				}

				// cipher is the object crypt feeds; a new one is made each time prepareEngine
				// runs.
				if (encrypt) {
					cipher = engine.createEncryptor();
				} else {
					cipher = engine.createDecryptor();
				}

				// XTS is cipher mode 9 with operation 0 and takes the chunk size and
				// starting counter.
				if (isXtsMode()) {
					OcbBlockCipher legacyCipher = (OcbBlockCipher) cipher;
					legacyCipher.bytesPerCounter = chunkSize;
					legacyCipher.counter = offset;
				}
			} else {
				// The counter is set before the AEAD encryptor or decryptor is created.
				if (hasNonce) {
					((CounterEngine) engine).counter = initialCounter;
				}

				if (encrypt) {
					cipher = ((AeadCipher) engine).createEncryptor();
				} else {
					cipher = ((AeadCipher) engine).createDecryptor();
				}
			}
		} catch (CryptoException err) {
			throw new TlsException(err);
		}
	}
	/**
	 * Returns tagBits when set, otherwise the engine's value.
	 */
	public int getTagBits() {
			int v = tagBits;
			return v == 0 ? queryTagBits() : v;
		}
	public void setBlockSize(int value) {
		engine.setBlockSize(value);}
	/**
	 * Starting counter for operation 11, and for AEAD engines when hasNonce is set.
	 */
	public long initialCounter;
	public final boolean isXtsMode() {
		return cipherMode == 9 && operation == 0;}
	/**
	 * True only for a nonzero keyBits that differs from the engine's current key size.
	 */
	public final boolean hasExplicitKeySize() {
		int v = keyBits;
		return v > 0 && v != queryKeySize();
	}
	/**
	 * Raw tag bytes. They come from the decoded tag setting or from the last AEAD encryption, and
	 * encTagOut caches their encoded text for queries.
	 */
	public ByteAccumulator encTag = new ByteAccumulator();
	/**
	 * Encoded AAD text from the AAD setting; when present, prepareEngine decodes it and it
	 * replaces aad.
	 */
	public ByteAccumulator encodedAad = new ByteAccumulator();
	/**
	 * Cipher modes 5 and 7 use 8, cipher modes 2 and 3 use the key size, and all others leave the
	 * engine unchanged.
	 */
	public final void applyKeySize() {
		int blk;

		if (cipherMode == 5 || cipherMode == 7) {
			blk = 8;
		} else if (cipherMode == 2 || cipherMode == 3) {
			// keyBits 0 gives the engine's own key size here.
			blk = getKeyBits();
		} else {
			return;
		}

		setBlockSize(blk);
	}
	/**
	 * Cleared whenever encTag changes, so the next query encodes the new tag.
	 */
	public ByteAccumulator encTagOut = new ByteAccumulator();
	/**
	 * Each branch matches one setting name. When args.query is false it stores the value, which
	 * mostly takes effect at the next prepareEngine; when true it returns the current value as
	 * text. The key-size and streaming names match only when the operation allows, and otherwise
	 * fall to later branches and finally super.handle.
	 */
	@Override
	public String handleArgument(ArgumentReader args) {
		String result = "";

		if (args.matches(MessageStrings2.lookup(97, 31, 78))) {
			if (!args.query) {
				autoCloseInput = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(autoCloseInput).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(128, 32, 8))) {
			if (!args.query) {
				autoCloseOutput = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(autoCloseOutput).toString();
			}
		} else if (args.matches(MessageStrings2.lookup(160, 9, 87)) && !isBlockMode()) {
			if (!args.query) {
				keyBits = args.readInt();
			} else {
				// A query returns the effective key size, including the engine's own value when
				// keyBits is 0.
				result = StringBuilders.create("").append(getKeyBits()).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(169, 7, 73))) {
			if (!args.query) {
				tagBits = args.readInt();
			} else {
				result = StringBuilders.create("").append(getTagBits()).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(176, 9, 6)) && operation != 6) {
			if (!args.query) {
				streaming = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(streaming).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(185, 14, 44))) {
			if (!args.query) {
				appendTag = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(appendTag).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(199, 9, 119))) {
			if (!args.query) {
				// Unlike most settings, this also updates the engine at once.
				setLanes(args.readInt());
			} else {
				result = StringBuilders.create("").append(lanes).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(208, 13, 125))) {
			if (!args.query) {
				extra = args.readInt();
			} else {
				result = StringBuilders.create("").append(extra).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(221, 20, 91))) {
			if (!args.query) {
				setAlgorithm(args.value);
			} else {
				result = StringBuilders.create("").append(algorithmName.toText()).toString();
			}
		} else if (args.matches(MessageStrings2.lookup(241, 19, 122))) {
			if (!args.query) {
				// Only a value that differs from the current provider flag reaches super.handle
				// and rebuilds the engine for the current operation.
				if (ConfigHandler.useProvider !=
					args.readBoolean()) {
					super.handle(args);
					initEngineByType();
				}
			} else {
				result = super.handle(args);
			}

		} else if (args.matches(MessageStrings2.lookup(260, 10, 97))) {
			if (!args.query) {
				cipherMode = args.readInt();
			} else {
				result = StringBuilders.create("").append(cipherMode).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(270, 15, 101))) {
			if (!args.query) {
				// Stored as text and decoded only when a password derivation runs.
				salt.setText(args.value);
			} else {
				result = StringBuilders.create("").append(salt.toText()).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(285, 24, 100)) || args.matches(MessageStrings2.lookup(309, 21, 0))) {
			// Two setting names share iterationCount.
			if (!args.query) {
				iterationCount = args.readInt();
			} else {
				result = StringBuilders.create("").append(iterationCount).toString();
			}
		} else if (args.matches(MessageStrings2.lookup(330, 18, 105))) {
			if (!args.query) {
				encodedAad.setText(args.value);
			} else {
				// Raw AAD given through setAad is encoded on demand, and prepareEngine then
				// decodes it back into the same bytes.
				if (encodedAad.size() <= 0 && aad.size() > 0) {
					HeaderUtil.encode(aad.toBytes(), aad.size(), encodedAad);
				}

				result = encodedAad.toText();
			}
		} else if (args.matches(MessageStrings2.lookup(348, 7, 32))) {
			if (!args.query) {
				String sTag = args.value;

				// A new tag clears the cached encoded form, and the text is decoded into raw
				// bytes.
				encTag.reset();
				encTagOut.reset();
				HeaderUtil.decode(sTag, encTag);
			} else {
				if (encTagOut.size() <= 0 && encTag.size() > 0) {
					HeaderUtil.encode(encTag.toBytes(), encTag.size(), encTagOut);
				}

				// This branch returns at once instead of through result.
				return encTagOut.toText();
			}
		} else if (args.matches(MessageStrings2.lookup(355, 13, 85))) {
			if (!args.query) {
				// In bits; crypt uses tagLength/8 bytes as the trailing tag size.
				tagLength = args.readInt();
			} else {
				result = StringBuilders.create("").append(tagLength).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(368, 14, 61))) {
			if (!args.query) {
				initialCounter = args.readLong();
			} else {
				result = StringBuilders.create("").append(initialCounter).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(382, 8, 76))) {
			if (!args.query) {
				nonceLength = args.readInt();
			} else {
				result = StringBuilders.create("").append(nonceLength).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(390, 10, 61))) {
			if (!args.query) {
				hasNonce = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(hasNonce).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(400, 16, 105))) {
			if (!args.query) {
				variant = args.readInt();
			} else {
				result = StringBuilders.create("").append(getVariant()).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(416, 11, 101))) {
			if (!args.query) {
				rounds = args.readInt();
			} else {
				result = StringBuilders.create("").append(rounds).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(427, 14, 114))) {
			if (!args.query) {
				fallback = args.readBoolean();
			} else {
				result = StringBuilders.create("").append(fallback).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(441, 17, 33))) {
			if (!args.query) {
				// Processing unit for cipherMode 9 and bytesPerCounter for XTS.
				chunkSize = args.readInt();
			} else {
				result = StringBuilders.create("").append(chunkSize).toString();
			}

		} else if (args.matches(MessageStrings2.lookup(458, 15, 97))) {
			if (!args.query) {
				// Starting counter handed to the XTS cipher.
				offset = args.readLong();
			} else {
				result = StringBuilders.create("").append(offset).toString();
			}

		} else {
			// Names not matched above go to the base handler.
			result = super.handle(args);
		}

		return result;
	}
	public ByteAccumulator algorithmName = new ByteAccumulator();
	public ByteAccumulator salt = new ByteAccumulator();
	public int queryTagBits() {
			return CipherFactory.getTagBits(engine);
		}
	/**
	 * Set by the constructor only when the callback implements ProgressListener2.
	 */
	public ProgressListener2 listener = null;
	@Override
	public void onError(int code,String message) {
		if (listener != null) {
			listener.onError(code, message);
		}
	}
	public void addProgress(long processedIncrement) {
			if (processedIncrement > 0) {
				processedBytes += processedIncrement;

				int pct = -1;
				if (totalBytes > 0) {
					// For example, 250 of 1000 bytes gives 25. available() can understate the
					// total, so the value is capped at 100.
					pct = (int)((100 * processedBytes) / totalBytes);
					if (pct > 100) {
						pct = 100;
					}
				}

				if (listener != null) {
					listener.onProgress(processedBytes, pct);
				}
			}
		}
	public long processedBytes;
	public int tagLength;
	/**
	 * Returns 0 for stream mode, 1 for operation 11 with hasNonce, and 2 for everything else.
	 */
	public final int getModeCode() {
		return streamModeSelected() ? 0 : (operation == 11 && hasNonce ? 1 : 2);
	}
	/**
	 * Stream mode gives 12, operation 11 gives nonceLength, and operation 12 gives 8 for variant 0
	 * and 24 for variant 1. All other cases give keyBits/8, so 128 bits gives 16.
	 */
	public int ivLength(int keyBits) {
		int keyB = keyBits / 8;

		if (streamModeSelected()) {
			return 12;
		} else if (operation == 11) {
			return nonceLength;
		} else if (operation == 12) {
			if (this.variant == 0) {
				return 8;
			} else if (this.variant == 1) {
				return 24;
			}
		}

		return keyB;
	}
	/**
	 * Takes effect at the next prepareEngine, unless encodedAad is set, which then replaces it.
	 */
	public void setAad(byte[] data) {
		aad.set(data);
	}
	public int chunkSize;
	public long offset;
	/**
	 * Processes one piece of input and returns the output it could produce so far. The final call
	 * flushes held-back bytes, handles the tag and resets cryptState.
	 */
	public final byte[] crypt(boolean encrypt,byte[]data,int length,boolean bFinal) {
		byte[] input = data;
		int processLen;

		// A 128-bit tagLength gives a 16-byte tag.
		int tagSize = (tagLength / 8);
		boolean bStream = streamModeSelected();
		boolean bBlock = isBlockMode();
		boolean useAead;

		if (getModeCode() != 2) {
			useAead = true;
		} else {
			useAead = false;
		}

		resultBuffer.clear();

		// cryptState tracks progress: 0 not started, 1 still collecting the leading IV while
		// decrypting, 2 encrypting, 3 decrypting. A call in the opposite direction restarts from 0
		// so the engine is prepared again.
		if ((this.cryptState == 2 || this.cryptState == 3) &&
			this.cryptState != (encrypt? 2 : 3)) {
			this.cryptState = 0;
		}

		if (encrypt && this.cryptState == 1) {
			this.cryptState = 0;
		}

		/*
		 * The smallest number of bytes that can be processed at once
		 */
		int unitSize = getKeyBits() / 8;

		// Cipher mode 9 works in chunkSize units instead of key-sized units.
		if (this.cipherMode == 9) {
			unitSize = this.chunkSize;
		}

		int ivLen = ivLength(getKeyBits());

		if (this.cryptState == 0 ||
			this.cryptState == 1
		) {
			/*
			 * When decrypting a stream, the IV is read from the start of the data
			 */
			if (this.streaming && !encrypt) {
				if (this.cryptState == 0) {
					this.iv.reset();
					this.cryptState = 1;
				}

				int pos;
				// Bytes are taken from the front of the data until the IV reaches
				// ivLen; the IV can span several calls.
				for (pos = 0;
					this.iv.size() < ivLen &&
						pos < length;
					++pos
				) {
					// For example, with ivLen 16 a first call with 10 bytes returns empty output
					// at state 1, and the next call takes 6 more bytes.
					this.iv.append(data[pos]);
				}

				if (this.iv.size() < ivLen) {
					return ConfigHandler.EMPTY_BYTES;
				}

				// Only the bytes after the IV are passed on to the cipher.
				length -= pos;

				input = new byte[length];
				System.arraycopy(data, pos, input, 0, length);
			}

			this.prepareEngine(encrypt);
			this.workBuffer.clear();

			if (this.streaming && encrypt) {
				// The IV leads the output so a streaming decryption can read it back.
				this.resultBuffer.put(
					usedIv.toBytes(), 0,
					usedIv.size());
			}

			// Set after prepareEngine, because the padding and mode setters it calls reset cryptState
			// to 0.
			this.cryptState = encrypt ? 2 : 3;
		}

		this.workBuffer.append(
			input, 0,
			length);

		if (bStream && !encrypt && this.appendTag) {
			// The trailing tag is excluded first, then one unit is held back. Example: 100
			// buffered, 16-byte tag, unitSize 16 gives 84, then (5-1)*16 = 64 processed.
			processLen = this.workBuffer.count - tagSize;
			processLen = ((processLen / unitSize) - 1) * unitSize;
		} else if (useAead && !encrypt && this.appendTag) {
			// Same hold-back rule as the branch above, for the AEAD path outside stream mode.
			processLen = this.workBuffer.count - tagLength / 8;
			processLen = ((processLen / unitSize) - 1) * unitSize;
		} else if (bBlock || (this.cipherMode == 8 && this.paddingMode == 2)) {
			// Block modes, and cipherMode 8 with paddingMode 2, process every buffered byte at
			// once.
			processLen = this.workBuffer.count;
		} else {
			/*
			 * Reserve at least (1) block
			 */
			processLen = this.workBuffer.count;
			// Hold back at least one whole unit so the final call still has data to pad or strip.
			// Example: unitSize 16 and 40 buffered gives (2-1)*16 = 16 processed and 24 kept; 16
			// or fewer buffered processes nothing.
			processLen = ((processLen / unitSize) - 1) * unitSize;
		}

		// processLen can be zero or negative when too little is buffered, and then nothing is
		// processed this call.
		if (processLen > 0) {
			try {
				byte[] bufBlock = new byte[processLen];

				int written = cipher.processBlocks(
					this.workBuffer.toByteArray(),
					0, processLen, bufBlock, 0);

				// Only the bytes the cipher reports as written are kept.
				this.resultBuffer.append(bufBlock, 0, written);
			} catch (Exception err) {
				throw new TlsException(
					105,
					TlsException.getMessage(err));
			}

			// Processed bytes are dropped, and the rest carries into the next call.
			this.workBuffer.delete(0, processLen);
		}

		if (!bFinal) {
			return this.resultBuffer.toByteArray();
		}

		byte[] lastBlock;
		int remaining = this.workBuffer.count;

		/*
		 * The tag sits at the end of the data when decrypting
		 */
		if (useAead && !encrypt && this.appendTag) {
			// Fewer buffered bytes than the tag size throws 128.
			if (remaining < tagSize) {
				throw new TlsException(
					128,
					MessageStrings2.lookup(
						1002, 17, 11));
			}

			// remaining shrinks by the tag size so the call below stops before the tag, and the
			// bytes after that point become the expected tag.
			remaining -= tagSize;
			((AeadEngine) cipher).setExpectedTag(this.workBuffer.tail(remaining));
		}

		try {
			lastBlock = cipher.processBytes(
				this.workBuffer.toByteArray(),0,remaining);

			this.resultBuffer.append(lastBlock, 0, lastBlock.length);
		} catch (Exception ex) {
			int code = TlsException.getCode(ex);
			// Engine code 2001 becomes error 128, the same code used for a short tag; other codes
			// pass through.
			if (code == 2001) {
				throw new TlsException(
					128,
					MessageStrings2.lookup(
						1019, 20, 25));
			} else {
				throw new TlsException(
					code,
					TlsException.getMessage(ex));
			}
		}

		// Reset after finishing so the next crypt call prepares the engine again.
		resetState();

		if (useAead && encrypt) {
			/*
			 * Extract Tag
			 */
			this.encTag.reset();
			this.encTagOut.reset();

			byte[] tag = ((AeadEngine) cipher).getTag();

			// The tag is appended to the output only when appendTag is set; encTag always receives
			// it.
			if (this.appendTag) {
				this.resultBuffer.append(tag);
			}

			// encTag always receives the tag, and encTagOut was cleared above so a query
			// re-encodes it.
			this.encTag.setBytesLength(tag, tag.length);
		}

		return this.resultBuffer.toByteArray();
	}
	/**
	 * The new IV is used at the next prepareEngine.
	 */
	public void setIv(byte[] data) {
		resetState();
		iv.set(data);}
	public void finishEncrypt() {
		processStream(true);

	}
	public void setTagLength(int value) {
		engine.setTagLength(value);
	}
	/**
	 * Zero makes the next crypt call run prepareEngine.
	 */
	public final void resetState() {
		cryptState = 0;
	}
	/**
	 * Closes only the streams openStreams marked for closing, and nulls them so the next
	 * openStreams opens fresh ones.
	 */
	public final void closeStreams() {
		try {
			if (closeInput) {
				if (this.inputStream != null) {
					this.inputStream.close();
					this.inputStream = null;
				}
			}

			if (closeOutput) {
				if (this.outputStream != null) {

					// In-memory output is copied into cacheBuffer before closing.
					if (this.outputStream instanceof ByteArrayOutputStream) {
						ByteArrayOutputStream bufStream =
							(ByteArrayOutputStream)this.outputStream;

						this.cacheBuffer.set(bufStream.toByteArray());
					}

					this.outputStream.close();
					this.outputStream = null;
				}
			}
		} catch (IOException err) {
			// An I/O failure while closing throws 304.
			throw new TlsException(
				304,
				MessageStrings2.lookup(751, 19, 79));
		}}
	public final void validateAlgorithm() {
		ByteAccumulator bufComp = new ByteAccumulator();
		bufComp.setText(algorithmName.toText());
		bufComp.setText(bufComp.toText().toLowerCase(new Locale("")));

		// The name is accepted if, lower-cased, it starts with the first string and contains one
		// of the next seven, or if it equals one of the last three; otherwise it throws 101.
		if ((bufComp.indexOf(
				MessageStrings2.lookup(1111, 4, 0)) != 0 ||
			bufComp.indexOf(
					MessageStrings2.lookup(1115, 9, 109)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1124, 4, 92)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1128, 3, 98)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1131, 6, 82)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1137, 6, 102)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1143, 6, 12)) < 0 &&
				bufComp.indexOf(
					MessageStrings2.lookup(1149, 6, 15)) < 0) &&
			!bufComp.equalsText(
				MessageStrings2.lookup(1155, 4, 85)) &&
			!bufComp.equalsText(
				MessageStrings2.lookup(1159, 3, 116)) &&
			!bufComp.equalsText(
				MessageStrings2.lookup(1162, 3, 76))) {
			throw new TlsException(
				101,
				MessageStrings2.lookup(1165, 29, 106));
		}

	}
	public int lanes;
	/**
	 * Mode 0 only stores the value; modes 1 and 2 also set it on the engine, which must be of the
	 * matching type.
	 */
	public void setLanes(int value) {
		lanes = value;

		if (mode == 2) {
			((KeyEngine) engine).lanes = value;
		} else if (mode == 1) {
			((SegmentEngine) engine).lanes = value;
		}
	}
	public final int queryKeySize() {
			return CipherFactory.getKeySize(engine);
		}
	public int extra;
	public void finishDecrypt() {
		processStream(false);
	}
	/**
	 * A size the engine rejects throws 107. Otherwise iv and usedIv are resized to the IV length
	 * for v (32 bytes for 256 bits outside operations 11 and 12 and stream mode), and the block
	 * size is set to v.
	 */
	public final void setKeySize(int v) {
		try {
			engine.setKeySize(v);
		} catch (CryptoException err) {
			throw new TlsException(
				107,
				MessageStrings2.lookup(1194, 43, 106));
		}

		int ivLen = ivLength(v);

		iv.setLength(ivLen);
		usedIv.setLength(ivLen);
		engine.setBlockSize(v);}
	public final void openStreams() {
		// Progress restarts for each run.
		processedBytes = 0;
		totalBytes = 0;

		// The existing-file check applies only when the output file will actually be opened here.
		if (this.outputStream == null &&
			outputFile.size() > 0 &&
			!overwrite &&
			HeaderUtil.fileExists(outputFile.toText())) {
			throw new TlsException(111, MessageStrings2.lookup(640, 49, 22));
		}

		boolean bUseFile = false;

		closeOutput = false;
		closeInput = false;

		// Streams opened here are always closed afterwards, and a caller's input stream only if
		// autoCloseInput is set.
		if (inputStream == null) {
			closeInput = true;

			if (inputFile.size() > 0) {
				try {
					inputStream = new FileInputStream(
						inputFile.toText());

					bUseFile = true;
				} catch (FileNotFoundException err) {
					throw new TlsException(
						305,
						StringBuilders.appendError(
							err,
							new StringBuilder().append(
								MessageStrings2.lookup(689, 31, 92))));
				}
			} else {
				inputStream = new ByteArrayInputStream(inputData.toBytes());
			}
		} else {
			closeInput = autoCloseInput;
		}

		try {
			// The total is the file length for files, or whatever available() reports for a
			// caller's stream or inputData. It is -1 when that fails, which disables percentages.
			totalBytes = bUseFile ? HeaderUtil.fileLength(inputFile.toText()) : inputStream.available();
		} catch (Exception ex) {
			totalBytes = -1;
		}

		if (this.outputStream == null) {
			closeOutput = true;

			if (this.outputFile.size() > 0) {
				try {
					outputStream = new FileOutputStream(
						this.outputFile.toText());
				} catch (FileNotFoundException err) {
					// The input opened above is released before the failure is reported.
					closeStreams();
					throw new TlsException(
						306,
						StringBuilders.appendError(
							err,
							new StringBuilder().append(
								MessageStrings2.lookup(720, 31, 31))));
				}
			} else {
				// Its bytes reach cacheBuffer when closeStreams runs.
				outputStream = new ByteArrayOutputStream();
			}
		} else {
			// A caller's output stream is closed only if autoCloseOutput is set.
			closeOutput = autoCloseOutput;
		}}
	public boolean overwrite;
	public boolean closeInput = false;
	public boolean autoCloseInput;
	/**
	 * Values 0 to 2 build a matching engine; any other value only stores mode.
	 */
	public void setMode(int value) {
		mode = value;

		try {
			switch (value) {
				case 0:
					engine = CipherFactory.create(
						MessageStrings2.lookup(85, 5, 102));

					break;
				case 1:
					engine = CipherFactory.create(
						MessageStrings2.lookup(90, 4, 103));

					break;
				case 2:
					engine = CipherFactory.create(
						MessageStrings2.lookup(94, 3, 64));

					break;
				default:
					return;
			}
		} catch (CryptoException err) {
			throw new TlsException(101, err.getMessage());
		}
	}
	public boolean chunked;
	public void setAlgorithm(String value) {
		// Only stores the text, which is used by the provider check, validateAlgorithm and key
		// derivation.
		algorithmName.setText(value);}
	public final boolean hasTagLength() {
		int bits = tagBits;
		// True only for a nonzero tagBits that differs from the engine's value.
		return bits > 0 && bits != queryTagBits();
	}
	public boolean closeOutput = false;
	/**
	 * Builds the engine for the current operation from a looked-up type name. Operation 7 defers
	 * to setMode and accepts only modes 0 to 2, and any operation outside 0 to 12 throws 101.
	 */
	public void initEngineByType() {
		try {
			switch (operation) {
				case 0:
					engine = CipherFactory.create(MessageStrings2.lookup(473, 3, 120));

					break;
				case 1:
					engine = CipherFactory.create(MessageStrings2.lookup(501, 8, 75));

					break;
				case 2:
					engine = CipherFactory.create(MessageStrings2.lookup(516, 5, 2));

					break;
				case 3:
					engine = CipherFactory.create(MessageStrings2.lookup(476, 3, 97));

					break;
				case 4:
					engine = CipherFactory.create(MessageStrings2.lookup(479, 4, 107));

					break;
				case 5:
					engine = CipherFactory.create(MessageStrings2.lookup(483, 3, 68));

					break;
				case 6:
					engine = CipherFactory.create(MessageStrings2.lookup(486, 3, 99));

					break;
				case 7:
					if (mode == 0 || mode == 1 || mode == 2) {
						setMode(mode);

						return;
					}

					throw new TlsException(
						101,
						MessageStrings2.lookup(521, 21, 126));
				case 8:
					engine = CipherFactory.create(MessageStrings2.lookup(497, 4, 37));

					break;
				case 9:
					engine = CipherFactory.create(MessageStrings2.lookup(509, 7, 89));

					break;
				case 10:
					engine = CipherFactory.create(MessageStrings2.lookup(542, 8, 19));

					break;
				case 11:
					engine = CipherFactory.create(MessageStrings2.lookup(489, 8, 67));

					break;
				case 12:
					engine = CipherFactory.create(MessageStrings2.lookup(550, 7, 78));

					break;
				default:
					throw new TlsException(
						101,
						MessageStrings2.lookup(557, 21, 117));
			}
		} catch (CryptoException err) {
			throw new TlsException(101, err.getMessage());
		}
	}
	public int variant;
	/**
	 * Sets the defaults: nonce 12, rounds 20, chunk size 512, tag length 128, lanes 64, variant 1,
	 * and iterationCount -1 (unset). The engine is built before the buffers are cleared.
	 * closeStreams has nothing to close here because both close flags start false.
	 */
	public CipherStreamProcessor(Object callback,Object lock) {
		super(lock);

		if (callback instanceof ProgressListener2) {
			this.listener = (ProgressListener2) callback;
		}

		this.operation = 0;
		this.streaming = false;
		this.appendTag = false;

		this.fallback = false;
		this.hasNonce = false;

		this.autoCloseInput = true;
		this.autoCloseOutput = true;
		this.keyBits = 0;

		this.tagBits = 0;
		this.nonceLength = 0xC;

		rounds = 20;
		this.chunkSize = 512;
		this.offset = 0;

		this.setAlgorithm(MessageStrings2.lookup(0, 3, 40));
		initEngineByType();
		resetState();

		this.inputData.reset();
		this.cacheBuffer.reset();
		this.inputFile.reset();
		this.outputFile.reset();
		this.resultBuffer.clear();
		this.workBuffer.clear();
		this.key.reset();
		this.iv.reset();
		this.usedIv.reset();
		this.lastKey.reset();
		this.password.reset();
		this.salt.reset();
		this.aad.reset();
		this.encTag.reset();
		this.encodedAad.reset();
		this.encTagOut.reset();

		closeStreams();
		totalBytes = 0;
		processedBytes = 0;

		tagLength = 128;

		overwrite = false;
		chunked = false;

		paddingMode = 0;

		cipherMode = 0;

		this.initialCounter = 0;

		extra = 0;
		lanes = 64;
		mode = 0;

		iterationCount = -1;
		variant = 1;

		paddingMode = 0;}
	/**
	 * Created by prepareEngine from engine and fed by crypt.
	 */
	public BlockCipher cipher;
	public ByteAccumulator lastKey = new ByteAccumulator();
	public int iterationCount;
	/**
	 * The new data is read by openStreams when no input stream or file is given.
	 */
	public void setData(byte[] data) {
		resetState();
		inputData.set(data);
	}
	public int getVariant() {
		return variant;
	}
}
