/*
 * Holds the configuration of a TLS client and answers named options read by an `ArgumentReader`.
 * Each option is either queried, returning its current value as text, or set. Most settings are
 * static and so shared by every instance. Each instance has its own `state`, `flags` and stored
 * errors. Errors are recorded under the caller's lock and raised later through `rethrow`. The
 * static initializer fills the CR and LF constants, reads the line separator from a system
 * property, and can switch on strict mode, which turns `enabled` off and blocks turning it back
 * on.
 */
package app.tls;

import java.io.File;
import java.security.Security;
import java.util.Locale;

public class ConfigHandler 
{
    /**
     * The lock must be non-null, since `setLock` throws otherwise. The mode is 1 for a Japan or
     * Japanese default locale and 0 for any other.
     */
    public ConfigHandler(Object lock)
    {
        super();

        setLock(lock);
        
        Locale locale = Locale.getDefault();
        
        boolean bJapanese = (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE));
        
        state.setMode(bJapanese ? 1 : 0);
    }

    /**
     * In strict mode only disabling is allowed. Enabling throws with code 702.
     */
    public static void setEnabled(boolean b) 
    {
        if (b && strict)
            throw new TlsException(
                702,
                StringTable.lookup(0, 78, 66));

        enabled = b;
    }

    /**
     * Starts from the prefix, treating null as empty. A non-empty suffix is added unless it equals
     * the prefix, and a non-empty prefix is first joined with "/".
     */
    public String getPath()     
    {
        String s = state.prefix;
        
        if (s == null)
            s = "";
            
        
        if (state.suffix != null
            && state.suffix.length() > 0
            && ! s.equals(state.suffix))
        {
            if (s.length() > 0)
                s = TextBuilder.join(s, "/");
            
            s = TextBuilder.create(s).append(state.suffix).toString();
        }
        
        return s;
    }
    
    public String process(String command)
    {
        return handleArgument(new ArgumentReader(command));
    }

    /**
     * Ready when any flag bit is set, or when the handler is neither enabled nor strict.
     */
    public boolean isReady()
    {
        return flags != 0
            || ! enabled && ! strict;
    }
    
    /**
     * Raises at most one stored error per call, and `error` takes precedence over `deferredError`.
     * The `finally` clears the field as the exception leaves, so each stored error is thrown only
     * once.
     */
    public void rethrow()
    {
        synchronized (lock)
        {
            if (error != null)
            {
                try { throw error; } finally { error = null; }
            }
            
            if (deferredError != null)
            {
                try { throw deferredError; } finally { deferredError = null; }
            }
        }
    }
    public void setValue(String value)
    {
        state.setText(value);
    }

    /**
     * Matches the reader's option name against each known name in turn. A query returns the
     * current value as text, and any other call parses and stores a new value. Settings other than
     * the path and mode are static, so a change here reaches every handler.
     */
    public String handle(ArgumentReader reader)
    {
        if (reader.matches(StringTable.lookup(148, 22, 114)))
        {
            if (reader.query)
                return TextBuilder.create("").append(enabled).toString();

            ConfigHandler.setEnabled(reader.nextBoolean());
        }
        else if (reader.matches(StringTable.lookup(170, 22, 54))
              || reader.matches(StringTable.lookup(192, 21, 20)))
        {
            if (reader.query)
                return TextBuilder.create("").append(! enabled).toString();

            // These two names are the inverse of the first option, both when queried and when set.
            ConfigHandler.setEnabled(! reader.nextBoolean());
        }
        else if (reader.matches(StringTable.lookup(213, 19, 5)))
        {
            if (reader.query)
                return TextBuilder.create("").append(useProvider).toString();

            boolean bNew = reader.nextBoolean();
                    
            // Enabling requires a registered security provider and a reflective static check that
            // returns true. Any failure in either, including the `TlsException` thrown inside the
            // try, ends up as one 702 exception with the cause's message appended.
            if (bNew)
            {
                if (Security.getProvider(StringTable.lookup(232, 6, 113)) == null)
                    throw new TlsException(StringTable.lookup(238, 64, 36));
                
                try 
                {
                    Class c = Class.forName(StringTable.lookup(302, 47, 15));
                    
                    if (! (Boolean)c.getDeclaredMethod(StringTable.lookup(349, 20, 112)).invoke(c))
                        throw new TlsException(StringTable.lookup(369, 204, 35));
                }
                catch (Exception e)
                {
                    throw new TlsException(
                        702,
                        StringTable.lookup(573, 74, 72) + e.getMessage());
                }
                
                // The provider bit is kept in step with `useProvider`, and because it is a flag
                // bit it also makes `isReady` true.
                flags |= FLAG_USING_PROVIDER;
            }
            else
            {
                flags &= ~FLAG_USING_PROVIDER;
            }
                    
            useProvider = bNew;
            
            // The output sink follows the provider setting: mode 2 with the provider and mode 1
            // without it.
            OutputSink.setMode(OutputSink.forMode(useProvider ? 2 : 1));
        }
        else if (reader.matches(StringTable.lookup(647, 14, 29)))
        {
            if (reader.query)
                return OutputSink.instance.describe();

            OutputSink.setMode(reader.value);
        }
        else if (reader.matches(StringTable.lookup(661, 7, 100))
              || reader.matches(StringTable.lookup(668, 8, 35)))
        {
            if (reader.query)
                return getPath();

            setValue(reader.value);
        }
        else if (reader.matches(StringTable.lookup(676, 11, 9)))
        {
            if (reader.query)
                return TextBuilder.create("").append(state.mode).toString();

            state.setMode(reader.nextInt());
        }
        else if (reader.matches(StringTable.lookup(687, 19, 101)))
        {
            if (reader.query)
                return TextBuilder.create("").append(keepAlive).toString();
                
            keepAlive = reader.nextBoolean();
        }
        else if (reader.matches(StringTable.lookup(706, 19, 120)))
        {
            if (reader.query)
                return TextBuilder.create("").append(compress).toString();
                
            compress = reader.nextBoolean();
        }
        else if (reader.matches(StringTable.lookup(725, 12, 97)))
        {
            if (reader.query)
                return TextBuilder.create("").append(threadCount).toString();
                
            threadCount = reader.nextInt();
        }
        else
            throw new TlsException(
                202,
                TextBuilder.concat(new StringBuilder().append(StringTable.lookup(737, 30, 93)), reader.name, "\"."));

        // Every branch that sets a value returns an empty string.
        return "";
    }

    // the dispatcher that subclasses override; their unknown options fall back to handle
    public String handleArgument(ArgumentReader reader) { return handle(reader); }
    
    // virtual events
    
    public void onToggle(boolean b)
    {
        // default = no-op
    }

    public void onError(int code, String message)
    {
        // default = no-op
    }    

    /**
     * A null exception is reported as code 0 with an empty message.
     */
    public void onException(TlsException e)
    {
        if (e != null)
            onError(e.code, e.getMessage());
        else
            onError(0, "");
    }

    /**
     * Only the first error is kept until it is cleared with null. Later ones are dropped, and any
     * non-`TlsException` is wrapped.
     */
    public void setError(Exception e)
    {
        synchronized (lock)
        {
            if (e == null)
                error = null;
            
            else if (error == null)
                error = (e instanceof TlsException) ? (TlsException)e : new TlsException(e);
        }
    }

    /**
     * The lock guards `error` and `deferredError` in `setError` and `rethrow`.
     */
    public void setLock(Object o)
    {
        if (o == null)
            throw new TlsException(202, StringTable.lookup(110, 38, 107));

        lock = o;
    }

    public void setFlag(boolean set)
    {
        flags = set ? flags | FLAG_DEFAULT : flags & ~FLAG_DEFAULT;
    }

    /**
     * `onToggle` gets true on the first call and false on every later one. `done` is set even if
     * `onToggle` throws.
     */
    public void complete()
    {
        try { onToggle(! done); }
        finally { done = true; }
    }

    public int compareIgnoreCase(String a, String b)
    {
        // note that this is technically wrong for anything other than ascii characters

        a = a.toLowerCase();
    
        return a.compareTo(b.toLowerCase());	
    }

    
    // members

    public boolean active = false;
    
    /**
     * Instance state read and written through the path and mode options.
     */
    public ClientState state = new ClientState(false);

    public TlsException error = null;
    public TlsException deferredError = null;
    public boolean done  = false;
    public Object lock   = null;

    /**
     * Bit 0 is driven by `setFlag` and the high bit by the provider option.
     */
    public int flags     = 0;
        
    // flag masks

    private static final int FLAG_USING_PROVIDER      = 0x40000000;
    private static final int FLAG_DEFAULT             = 0x00000001;

    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Points to the same array as `EMPTY_BYTES`.
     */
    public static final byte[] emptyBytes = EMPTY_BYTES;
    public static final char[] EMPTY_CHARS = new char[0];

    public static final String LINE_SEPARATOR; 
    public static final String FILE_SEPARATOR; 
   
    public static final byte[] CR  = new byte[1];
    public static final byte[] LF  = new byte[1];
    public static final byte[] CRLF = new byte[2];
    public static final byte[] DOUBLE_CRLF = new byte[4];

    /**
     * Static options shared by all handlers and changed through `handle`.
     */
    public static boolean strict = false;
    public static boolean enabled = true;
    public static boolean useProvider = false;
    public static boolean keepAlive = true;
    public static boolean compress = true;
    public static int threadCount = 1;
    public static String hostPattern = "*";
    
    static 
    {
        CR[0]          = '\r';
        LF[0]          = '\n';
        
        CRLF[0]        = '\r';
        CRLF[1]        = '\n';
        
        DOUBLE_CRLF[0] = '\r';
        DOUBLE_CRLF[1] = '\n';
        DOUBLE_CRLF[2] = '\r';
        DOUBLE_CRLF[3] = '\n';
        
        //                                LINE SEPARATOR
        
        LINE_SEPARATOR = System.getProperty(StringTable.lookup(78, 14, 84), "\r\n");
        
        // Falls back to "\r\n" when the property is not set, and then validates it.
        ByteUtil.validateSeparator(LINE_SEPARATOR);

        //                               FILE SEPARATOR
        
        FILE_SEPARATOR = File.separator;
        
        //                                   STRICT
        
        String prop = System.getProperty(StringTable.lookup(92, 12, 5));
        
        // A matching property value turns strict mode on and switches the handler off, and
        // `setEnabled` then refuses to switch it back on.
        if (prop != null && prop.equalsIgnoreCase(StringTable.lookup(104, 6, 19)))
        {
            strict    = true;
            
            enabled   = false;
        }
    }
}
