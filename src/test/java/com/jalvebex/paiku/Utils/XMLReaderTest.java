/*
 * Checks how XMLReader turns XML text into nested maps, and how a dotted path of names and list
 * indexes walks that map. Covers an empty repeated element, a name or index that matches nothing,
 * and a document cut short.
 */
package com.jalvebex.paiku.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class XMLReaderTest
{
	/**
	 * Parses and then walks in one call, so each lookup test covers both steps; a null result
	 * means the path matched nothing.
	 */
	private static Object at(String xml, String path) throws Exception
	{
		HashMap<String, Object> map = XMLReader.parseToHashMap(xml);
		return XMLReader.retrieveXMLMapForPath(map, path);
	}

	/** An empty element after its filled siblings keeps them. */
	@Test
	public void anEmptyRepeatedElementKeepsItsSiblings() throws Exception
	{
		assertEquals("2", at("<r><b>1</b><b>2</b><b/></r>", "r.b.1"));
	}

	/** A name past a repeated element finds nothing. */
	@Test
	public void aNamePastARepeatedElementFindsNothing() throws Exception
	{
		assertNull(at("<r><b><c>1</c></b><b><c>2</c></b></r>", "r.b.c"));
	}

	/** An index outside the repeated elements finds nothing. */
	@Test
	public void anIndexOutsideTheRepeatedElementsFindsNothing() throws Exception
	{
		assertNull(at("<r><b>1</b><b>2</b></r>", "r.b.2"));
		assertNull(at("<r><b>1</b><b>2</b></r>", "r.b.-1"));
	}

	/** A document cut short is an error, not an endless read. */
	@Test
	public void aDocumentCutShortIsAnError() throws Exception
	{
		// A one-slot array lets the lambda hand its exception back, since a captured local must be
		// effectively final.
		Object[] thrown = { null };
		Thread read = new Thread(() -> {
			try {
				XMLReader.parseToHashMap("<r><b>1</b>");
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		// As a daemon, a parse that never returns cannot keep the JVM alive; join gives up after
		// 10 s, and a read still running leaves thrown[0] null, so the assertion fails.
		read.setDaemon(true);
		read.start();
		read.join(10000);
		assertTrue(thrown[0] instanceof XmlPullParserException);
	}
}
