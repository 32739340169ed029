package com.common.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class FilePathTest {

	@Test
	public void customerAndUserFolders() {
		assertEquals("/42", FilePath.getBaseDirectory(42));
		assertEquals("67/45/1234567", FilePath.getBaseDirectory(1234567, 3));
		assertEquals("05/00/5", FilePath.getBaseDirectory(5, 3));
		assertEquals("/42/67/45/1234567/thumb.png",
				FilePath.getBaseDirectory(42) + "/" + FilePath.getBaseDirectory(1234567, 3) + "/thumb.png");
	}
}
