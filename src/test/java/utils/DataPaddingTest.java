/*
 * Checks DataPadding on hex strings. An 8-byte input gains a whole 80 00… block only with
 * PADDING80, while a 3-byte input is padded to 8 bytes by every model.
 */
package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataPaddingTest {
	@Test
	public void wholeBlocksGetAFullBlockOnlyWithPadding80() {
		assertEquals("11223344556677888000000000000000",
				DataPadding.padding("1122334455667788", DataPadding.PaddingModel.PADDING80));
		assertEquals("1122334455667788",
				DataPadding.padding("1122334455667788", DataPadding.PaddingModel.PADDINGMultiple80));
	}

	@Test
	public void partialBlockIsPaddedTo8BytesByBoth() {
		for (DataPadding.PaddingModel model : DataPadding.PaddingModel.values()) {
			// Three bytes, then 80 and four zero bytes, make 8.
			assertEquals("1122338000000000", DataPadding.padding("112233", model));
		}
	}
}
