/*
 * Tests how the shared MustacheTemplateEngine renders templates against Context values: how names
 * are looked up through a joined context, how sections repeat, skip or render once, and which
 * malformed templates throw. Each test builds MapContext objects, fills them with addValue and
 * passes one to render.
 */
package com.caldavik.jmustache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selririx.mvf.parser.MustacheTemplateEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TemplateCompilerTest {

    /**
     * Every test goes through the engine's single getInstance object, so all templates here render
     * with the same engine.
     */
    private static String render(String template, Context context) throws MustacheException {
        return MustacheTemplateEngine.getInstance().render(template, context);
    }

    @Test
    public void valuesComeFromTheJoinedContext() throws Exception {
        Context screen = new MapContext();
        screen.addValue("id", 1);
        screen.addValue("site", "main");
        Context row = new MapContext();
        row.addValue("id", 7);
        // The rendered id of 7 shows that joined reads row's value ahead of screen's value of 1.
        // The asserts below show that a value added to joined lands in row, not in screen.
        Context joined = row.join(screen);
        joined.addValue("name", "O'Hara & <Sons>");

        // Values go in as they are, with no escaping of quotes, ampersands or angle brackets, and
        // a missing key renders as an empty string.
        assertEquals("SELECT * FROM t WHERE id=7 AND site='main' AND x='' -- O'Hara & <Sons>",
                render("SELECT * FROM t WHERE id={{id}} AND site='{{ site }}' AND x='{{missing}}' -- {{name}}", joined));
        assertEquals("O'Hara & <Sons>", row.getValue("name"));
        assertEquals(null, screen.getValue("name"));
    }

    @Test
    public void sectionsRepeatSkipOrRenderOnce() throws Exception {
        Context row = new MapContext();
        row.addValue("n", "a");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("n", "b");
        Context ctx = new MapContext();
        // The list mixes a Context and a plain Map, and each element is the scope for one pass of
        // the section. Names an element lacks, such as sep, are still found in ctx.
        ctx.addValue("rows", Arrays.asList(row, map));
        ctx.addValue("sep", ",");
        ctx.addValue("none", Collections.emptyList());
        ctx.addValue("no", Boolean.FALSE);
        ctx.addValue("empty", "");
        ctx.addValue("yes", 1);

        // Two rows each emit their own n followed by the outer sep, which gives a,b, with a
        // trailing comma inside the brackets.
        assertEquals("[a,b,]", render("[{{#rows}}{{n}}{{sep}}{{/rows}}]", ctx));
        // An empty list, FALSE, an empty string and an absent key each make their section render
        // nothing.
        assertEquals("()", render("({{#none}}x{{/none}}{{#no}}x{{/no}}{{#empty}}x{{/empty}}{{#missing}}x{{/missing}})", ctx));
        // A truthy value that is not a list, such as 1, renders the section once and still sees
        // the outer sep.
        assertEquals("(x,)", render("({{#yes}}x{{sep}}{{/yes}})", ctx));
    }

    @Test
    public void brokenTemplatesRaiseMustacheException() {
        Context ctx = new MapContext();
        // The cases are an unclosed section, a mismatched close, a stray close, an unterminated
        // tag, and a close that crosses an open inner section.
        for (String template : new String[] { "{{#a}}x", "{{#a}}x{{/b}}", "x{{/a}}", "x {{a", "{{#no}}{{#a}}{{/no}}" }) {
            try {
                render(template, ctx);
                // This line is reached only when render returned normally, and the template
                // becomes the failure message.
                fail(template);
            } catch (MustacheException e) {
                // expected
            }
        }
    }

}
