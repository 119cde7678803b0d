package com.selririx.mvf.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The position and size expressions of the screen files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MathParserTest {

    private final MathParser parser = MathParser.getInstance(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void computesUnitsAgainstTheContainer() {
        assertEquals(329, parser.calculate("100%-3%-39px-20px", 400), 0.001);
        assertEquals(150, parser.calculate("(100% - 20px) / 2", 320), 0.001);
        assertEquals(16, parser.calculate("10+2*3px", 999), 0.001);
        assertEquals(-10, parser.calculate("-5%", 200), 0.001);
        assertEquals(40, parser.calculate("20dp", 0), 0.001);
        assertEquals(12.5, parser.calculate("12.5", 0), 0.001);
        assertEquals(0, parser.calculate(null, 100), 0.001);
        assertEquals(0, parser.calculate("", 100), 0.001);
    }

    @Test
    public void rejectsMalformedExpressions() {
        for (String expression : new String[] { "10%%", "(10px", "10px)", "px", "10 - ", "1.2.3" }) {
            try {
                parser.calculate(expression, 100);
                fail(expression);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
