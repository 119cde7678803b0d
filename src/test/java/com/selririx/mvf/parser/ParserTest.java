package com.selririx.mvf.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selririx.mvf.parser.beans.BaseScreenElement;
import com.selririx.mvf.parser.beans.command.executeSQL;
import com.selririx.mvf.parser.beans.command.onClick;
import com.selririx.mvf.parser.beans.dataSet;
import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.parser.beans.view.BaseView;
import com.selririx.mvf.parser.beans.view.button;
import com.selririx.mvf.parser.beans.view.label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * How the parser builds the beans of a screen file.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static final String SCREEN = "<screen templateEngine=\"mustache\" tabBarHidden=\"true\">\n"
            + "  <dataSet name=\"rows\">\n    SELECT 1\n  </dataSet>\n"
            + "  <label id=\"l\" x=\"3%\" width=\"50%\" height=\"30px\" text=\"{{a}}\" source=\"x\""
            + " flexibleHeight=\"1\" flexibleWidth=\"false\"/>\n"
            + "  <button id=\"b\" text=\"Go\">\n    <onClick>\n"
            + "      <executeSQL>DELETE FROM t</executeSQL>\n    </onClick>\n  </button>\n"
            + "</screen>";

    private static Object field(Object bean, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(bean);
    }

    @Test
    public void buildsBeansFromTagsAttributesAndText() throws Exception {
        BaseScreen screen = (BaseScreen) new Parser().parse(
                new ByteArrayInputStream(SCREEN.getBytes(StandardCharsets.UTF_8)));
        assertTrue(screen.isTabBarHidden());

        dataSet rows = (dataSet) screen.getLocalDataSet().get("rows");
        assertEquals("SELECT 1", rows.getContent());

        label text = (label) screen.getSubViews().get(0);
        // the attributes of setAttributeArray and the common ones of BaseView, each on its field
        assertEquals("{{a}}", field(text, label.class, "text"));
        assertEquals("30px", field(text, label.class, "height"));
        assertEquals("30px", text.getHeight());
        assertEquals("3%", field(text, BaseView.class, "x"));
        assertEquals("50%", field(text, BaseView.class, "width"));
        assertNull(field(text, BaseView.class, "y"));
        assertTrue(text.getFlexibleMap().get("flexibleHeight"));
        assertEquals(false, text.getFlexibleMap().get("flexibleWidth"));
        assertEquals(false, text.getFlexibleMap().get("flexibleTopMargin"));
        assertNull(text.getParent());
        assertSame(screen, text.getRoot());

        button go = (button) screen.getSubViews().get(1);
        onClick click = (onClick) go.getCommands().get(0);
        executeSQL delete = (executeSQL) click.getCommands().get(0);
        assertSame(go, click.getParent());
        assertSame(click, delete.getParent());
        assertEquals("DELETE FROM t", delete.getContent());
        assertNull(((BaseScreenElement) go).getContent());
    }
}
