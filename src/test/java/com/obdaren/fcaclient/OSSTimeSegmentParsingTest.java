package com.obdaren.fcaclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdaren.fcaclient.data.oss.OSSDate;
import com.obdaren.fcaclient.data.oss.OSSTimeSegment;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The dealer's time segments as FCAOSSClient parses them for the appointment date picker. */
public class OSSTimeSegmentParsingTest {

    @Test
    public void segmentTimesParseWithTheirOffsetAndOnlyAvailableOnesAreOffered() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new OSSDate.DeserializerFull()).create();
        OSSTimeSegmentCollection collection = gson.fromJson("{\"segments\":["
                + "{\"time\":\"2024-05-01T09:30:00.000-0400\",\"available\":true,\"slots\":[]},"
                + "{\"time\":\"2024-05-01T10:00:00.000-0400\",\"available\":false,\"slots\":[]},"
                + "{\"time\":\"2024-05-01T10:30:00Z\",\"available\":true,\"slots\":[]}]}",
                OSSTimeSegmentCollection.class);

        List<OSSTimeSegment> available = collection.getAllAvailableSegments();
        assertEquals(2, available.size());
        // 09:30 at -04:00 is 13:30 UTC.
        assertEquals(1714570200000L, available.get(0).getTime().getTime());
        // A time without the RFC 822 offset does not parse: the segment keeps no time.
        assertNull(available.get(1).getTime());
    }
}
