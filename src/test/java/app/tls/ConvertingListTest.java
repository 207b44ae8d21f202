/*
 * Checks ConvertingList, a List<String> view over a List<Integer>. Its subclass supplies
 * convertTo, which turns view text into backing values, and convertFrom, which turns backing
 * values into view text. Reads, writes, searches, sub-lists and iterator removal all pass through
 * the conversions onto the backing list. The read-only flag makes every mutator throw without
 * touching the backing list.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

class ConvertingListTest {

	/**
	 * Integer.valueOf throws NumberFormatException for text that is not a number, so callers pass
	 * digits only.
	 */
	static ConvertingList<String, Integer> view(List<Integer> backing, boolean readOnly) {
		return new ConvertingList<String, Integer>(backing, readOnly) {
			public Integer convertTo(String out) { return Integer.valueOf(out); }
			public String convertFrom(Integer in) { return in.toString(); }
		};
	}

	@Test
	void convertsBothWaysAndWritesThrough() {
		List<Integer> backing = new ArrayList<>(List.of(1, 2, 3));
		ConvertingList<String, Integer> list = view(backing, false);
		assertEquals("2", list.get(1));
		// set returns the previous element converted back, here 2 as "2", while the backing list
		// receives 20.
		assertEquals("2", list.set(1, "20"));
		list.add(0, "0");
		list.add("4");
		// add(0, "0") shifts everything right and add("4") appends, so [1, 20, 3] becomes [0, 1,
		// 20, 3, 4].
		assertEquals(List.of(0, 1, 20, 3, 4), backing);
		assertEquals(2, list.indexOf("20"));
		assertTrue(list.contains("3"));
		assertEquals("0", list.remove(0));
		// remove(Object) converts its argument before searching, so "4" removes the Integer 4.
		assertTrue(list.remove("4"));
		assertEquals(List.of(1, 20, 3), backing);
		List<String> sub = list.subList(1, 3);
		assertEquals("20", sub.get(0));
		// The sub-list covers backing indices 1 and 2, so its index 1 is backing index 2: 3
		// becomes 30.
		sub.set(1, "30");
		assertEquals(List.of(1, 20, 30), backing);
		ListIterator<String> it = list.listIterator(1);
		assertEquals("20", it.next());
		it.remove();
		assertEquals(List.of(1, 30), backing);
		assertEquals(List.of("1", "30"), new ArrayList<>(list));
	}

	@Test
	void readOnlyRefusesChanges() {
		List<Integer> backing = new ArrayList<>(List.of(1));
		ConvertingList<String, Integer> list = view(backing, true);
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> list.set(0, "2"));
		// The refusal message is the text ListMessages.lookup gives for these three numbers.
		assertEquals(ListMessages.lookup(110, 40, 107), e.getMessage());
		assertThrows(UnsupportedOperationException.class, () -> list.add("2"));
		assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
		assertThrows(UnsupportedOperationException.class, () -> list.iterator().remove());
		assertEquals(List.of(1), backing);
	}
}
