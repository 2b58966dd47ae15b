package com.nortavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortavia.core.Channel;
import com.nortavia.core.LfData;
import com.nortavia.utils.DMap;
import com.nortavia.utils.IDs;
import com.nortavia.utils.IdType;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Ids are padded digits after their prefix, read back past it; the type follows the length. */
	@Test
	public void idsByTypeAndLength() {
		assertEquals("00Z", IDs._10_to_36(35, 3));
		assertEquals(71, IDs._36_to_10("1Z"));
		assertEquals(-1, IDs._36_to_10("a"));
		assertEquals("00000Z", IdType.UD.toStr(35));
		assertEquals("0850000Z", IdType.DEVICE_IMSI.toStr(35));
		assertEquals(35, IdType.DEVICE_IMSI.toLong("0850000Z"));
		assertEquals("R0000000z", IdType.GROUP_ARCH.toStr(61));
		assertEquals(0, IdType.UD.toLong(""));
		assertEquals(IdType.GROUP_ARCH, IdType.type("R0000000z"));
		assertEquals(IdType.FR_CODE, IdType.type("X0000000z"));
		assertEquals(IdType.DEVICE_IMSI, IdType.type("0850000Z"));
		assertEquals(IdType.CID, IdType.type("0123456789"));
		assertEquals(IdType.NONE, IdType.type("00"));
		assertEquals(IdType.NONE, IdType.type(null));
	}

	/** DMap keeps keys in insertion order, a repeated key twice, with its latest value. */
	@Test
	public void dmapKeepsOrder() {
		DMap<String, Integer> m = DMap.init().put("b", 1).put("a", 2).put("b", 3);
		assertEquals(Arrays.asList("b", "a", "b"), m.keys());
		assertEquals(3, m.size());
		assertEquals(Integer.valueOf(3), m.get("b"));
	}

	/** A body keeps every JSON value as text and skips null keys; init builds a NORMAL header. */
	@Test
	public void bodyKeepsValuesAsText() throws Exception {
		LfData d = new LfData(null, null).init(7, new JSONObject("{\"s\":\"x\",\"n\":12,\"b\":true,\"z\":null}"));
		assertEquals(7, d.header.cmmd);
		assertEquals(Channel.NORMAL, d.header.chnl);
		assertEquals("x", d.body.get("s"));
		assertEquals("12", d.body.get("n"));
		assertEquals("true", d.body.get("b"));
		assertEquals("null", d.body.get("z"));
		assertNull(d.body.put(null, "v").put("k", (String) null).get("k"));
	}
}
