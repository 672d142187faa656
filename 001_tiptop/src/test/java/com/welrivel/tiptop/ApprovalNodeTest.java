/*
 * Checks that ApprovalNode.parse splits a semicolon-separated record by position into node name,
 * user title, user name, signed time, signed image and agent flag, and that a signed image name is
 * resolved against a directory given afterwards with setSignedImagePath. The second test uses a
 * JUnit temporary folder so that one image file exists and another does not.
 */
package com.welrivel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApprovalNodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parseMapsFieldsByPosition()
	{
		ApprovalNode node = ApprovalNode.parse("Apply;Sales/Clerk;Wang;09:30;wang.png;Y");
		assertEquals("Apply", node.getNodeName());
		assertEquals("Sales/Clerk", node.getUserTitle());
		assertEquals("Wang", node.getUserName());
		assertEquals("09:30", node.getSignedTime());
		assertEquals("wang.png", node.getSignedImage());
		assertTrue(node.getAgentFlag());
		// The agent flag reads Y in either case as true and N as false.
		assertTrue(ApprovalNode.parse("a;b;c;d;e;y").getAgentFlag());
		assertFalse(ApprovalNode.parse("a;b;c;d;e;N").getAgentFlag());

		// Empty fields come back as null, and the absent sixth field leaves the flag false.
		ApprovalNode partial = ApprovalNode.parse("a;b;;");
		assertEquals("b", partial.getUserTitle());
		assertNull(partial.getUserName());
		assertNull(partial.getSignedTime());
		assertFalse(partial.getAgentFlag());

		// Null or blank input yields no node rather than an exception.
		assertNull(ApprovalNode.parse(null));
		assertNull(ApprovalNode.parse("  "));
	}

	@Test
	public void signedImageIsLookedUpInTheImageDir() throws Exception
	{
		File have = tmp.newFile("have.png");
		ApprovalNode found = ApprovalNode.parse("a;b;c;d;have.png;N");
		// Once the directory is set, getSignedImage returns the joined path, so isValidSignedImage
		// checks the real file location.
		found.setSignedImagePath(tmp.getRoot().getPath());
		assertEquals(have.getPath(), found.getSignedImage());
		assertTrue(found.isValidSignedImage());

		ApprovalNode missing = ApprovalNode.parse("a;b;c;d;gone.png;N");
		missing.setSignedImagePath(tmp.getRoot().getPath());
		assertFalse(missing.isValidSignedImage());
	}
}
