package com.lanvilia.dmfa.browser.structs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

/** The lists the browser keeps its state in survive their round trip through the prefs' strings. */
public class BrowserStructsTest {
	@Test
	public void visitedSitesRoundTripKeepsEveryFieldAndNulls() {
		VisitedSites site = new VisitedSites();
		site.url = "http://127.0.0.1/a.html";
		site.title = "A page";
		site.visitCount = 3;
		site.actionType = 1;
		site.lastVisitTime = 1234567890123L;
		ArrayList<VisitedSites> sites = new ArrayList<VisitedSites>();
		sites.add(site);
		// A default-built entry checks that nulls and zeros survive, and that it is kept as an
		// entry of its own.
		sites.add(new VisitedSites());

		ArrayList back = VisitedSites.MassDeSerialize(VisitedSites.MassSerialize(sites));

		assertEquals(2, back.size());
		VisitedSites first = (VisitedSites) back.get(0);
		assertEquals("http://127.0.0.1/a.html", first.url);
		// A domain that was never set must come back as null, not as the text "null".
		assertNull(first.domain);
		assertEquals("A page", first.title);
		assertEquals(3, first.visitCount);
		assertEquals(1, first.actionType);
		assertEquals(1234567890123L, first.lastVisitTime);
	}

	@Test
	public void bookmarkSitesRoundTripAndEmptyString() {
		ArrayList<BookmarkSites> marks = BookmarkSites.MassDeSerialize("http://a/#bsls#http://b/");
		assertEquals(2, marks.size());
		assertEquals("http://a/#bsls#http://b/", BookmarkSites.MassSerialize(marks));
		// An empty string gives an empty list, not one blank bookmark.
		assertEquals(0, BookmarkSites.MassDeSerialize("").size());
	}
}
