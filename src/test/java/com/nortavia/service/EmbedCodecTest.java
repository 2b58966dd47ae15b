package com.nortavia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nortavia.service.embed.EmbedUtil;
import com.nortavia.utils.DMap;

import org.junit.Test;

/** The device encoding of EmbedUtil and EmbedCCL2.Enty: reversed 4-byte key, little-endian value. */
public class EmbedCodecTest {
	private static final byte[] BYTES = {1, 0, (byte) 0xEF, 0x0F, (byte) 200, 2, 0, (byte) 0xEF, (byte) 0x8F, (byte) 0xFE,
			(byte) 0xFF, 3, 0, (byte) 0xEF, (byte) 0xFF, (byte) 0xA0, (byte) 0x86, 1, 0};

	private static DMap<String, Integer> map() {
		return DMap.init().put("0FEF0001", 200).put("8FEF0002", -2).put("FFEF0003", 100000);
	}

	/** Key type 0 takes 1 value byte (uint8), 8 takes 2 (int16), F and C take 4. */
	@Test
	public void valueWidthsByKeyType() {
		assertArrayEquals(BYTES, EmbedUtil.encode(map()));
		assertArrayEquals(BYTES, EmbedCCL2.Enty.encode(map()));
		assertEquals(8, EmbedUtil.encode(DMap.init().put("CFEF0004", 1)).length);
		assertEquals(8, EmbedCCL2.Enty.encode(DMap.init().put("CFEF0004", 1)).length);
	}

	@Test
	public void parseGivesKeysAndValuesBack() {
		for (DMap<String, Integer> m : new DMap[] {EmbedUtil.parse(BYTES), EmbedCCL2.Enty.parse(BYTES)}) {
			assertEquals(map().keys(), m.keys());
			assertEquals(200, (int) m.get("0FEF0001"));
			assertEquals(-2, (int) m.get("8FEF0002"));
			assertEquals(100000, (int) m.get("FFEF0003"));
		}
	}

	/** A C key's 4 value bytes are read, so the entries after it keep their offsets. */
	@Test
	public void typeCValueAndTheEntryAfterIt() {
		DMap<String, Integer> c = DMap.init().put("CFEF0004", 7).put("0FEF0001", 200);
		for (DMap<String, Integer> m : new DMap[] {EmbedUtil.parse(EmbedUtil.encode(c)), EmbedCCL2.Enty.parse(EmbedCCL2.Enty.encode(c))}) {
			assertEquals(c.keys(), m.keys());
			assertEquals(7, (int) m.get("CFEF0004"));
			assertEquals(200, (int) m.get("0FEF0001"));
		}
	}

	/** Under 4 bytes there is no entry; Enty drops an entry whose value is cut short. */
	@Test
	public void shortInput() {
		assertEquals(0, EmbedUtil.parse(new byte[] {1, 0, (byte) 0xEF}).size());
		assertEquals(0, EmbedCCL2.Enty.parse(new byte[] {1, 0, (byte) 0xEF}).size());
		assertEquals(0, EmbedCCL2.Enty.parse(new byte[] {3, 0, (byte) 0xEF, (byte) 0xFF, 1, 2}).size());
	}
}
