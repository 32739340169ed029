/*
 * Checks SoftwareParser on agent text made of blank-line-separated key=value blocks. A block whose
 * display name is a security update with a kb number goes to the patches, the others to the
 * softwares, and a repeated block adds nothing. An InstallDate in yyyyMMdd form becomes a date,
 * any other form stays null, and a block without DisplayName still gives an entry.
 */
package com.allarel.server;

import static org.junit.Assert.assertEquals;

import com.allarel.inventory.Software;
import com.allarel.inventory.SoftwareItem;

import java.util.Calendar;

import org.junit.Test;

public class SoftwareParserTest {

	@Test
	public void anAgentsTextBecomesSoftwaresAndPatches() throws Exception {
		String text = "DisplayName=7-Zip 19.00\nVersion=19.00\nPublisher=Igor Pavlov\nInstallDate=20240105\n\n"
				+ "DisplayName=Security Update for Windows (kb4012212)\nVersion=1\n\n"
				+ "DisplayName=7-Zip 19.00\nVersion=19.00\nPublisher=Igor Pavlov\n\n"
				+ "DisplayName=Notepad++\nVersion=8.1\n";
		SoftwareParser parser = new SoftwareParser(text);
		// Four blocks give two softwares: the patch block goes to the patches and the identical
		// third block adds none, so the first one keeps its install date.
		assertEquals(2, parser.getSoftwares().size());
		SoftwareItem zip = parser.getSoftwares().get(0);
		Software s = zip.getSoftware();
		assertEquals("7-Zip 19.00 / 19.00 / Igor Pavlov", s.getName() + " / " + s.getVersion() + " / " + s.getManufacturer());
		Calendar installed = Calendar.getInstance();
		installed.setTime(zip.getInstallDate());
		// Packs the date as yyyyMMdd; Calendar.MONTH is zero-based, hence the + 1, so 5 January
		// 2024 gives 2024*10000 + 1*100 + 5 = 20240105.
		assertEquals(20240105, installed.get(Calendar.YEAR) * 10000 + (installed.get(Calendar.MONTH) + 1) * 100
				+ installed.get(Calendar.DAY_OF_MONTH));
		assertEquals("Notepad++", parser.getSoftwares().get(1).getSoftware().getName());
		assertEquals(1, parser.getPatches().size());
		assertEquals("Security Update for Windows (kb4012212)", parser.getPatches().get(0).getSoftware().getName());

		// an install date of another form is left empty
		parser = new SoftwareParser("DisplayName=A\nInstallDate=last week\n\nDisplayName=B\n");
		assertEquals(2, parser.getSoftwares().size());
		assertEquals(null, parser.getSoftwares().get(0).getInstallDate());
	}

	@Test
	public void aBlockWithoutDisplayNameLosesNoOtherSoftware() throws Exception {
		SoftwareParser parser = new SoftwareParser("Version=1.0\n\nDisplayName=B\n");
		// The block without DisplayName takes index 0, so B comes second instead of being lost.
		assertEquals(2, parser.getSoftwares().size());
		assertEquals("B", parser.getSoftwares().get(1).getSoftware().getName());
	}
}
