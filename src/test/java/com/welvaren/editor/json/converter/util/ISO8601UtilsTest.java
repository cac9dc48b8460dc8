/*
 * Checks that ISO8601Utils.parse turns a timestamp with an offset into the same instant, 10:15 at
 * +01:00 being 09:15 UTC, and gives null for text it cannot parse, with no exception.
 */
package com.welvaren.editor.json.converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ISO8601UtilsTest {

  @Test
  void parsesADateAndGivesNullForOtherText() {
    assertEquals(Date.from(Instant.parse("2024-03-05T09:15:30Z")), ISO8601Utils.parse("2024-03-05T10:15:30+01:00"));
    assertNull(ISO8601Utils.parse("next tuesday"));
  }
}
