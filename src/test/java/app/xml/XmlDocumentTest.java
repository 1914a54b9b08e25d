/*
 * Parses markup strings with XmlDocument and TagReader, then checks the element tree by writing it
 * back with toXml. The cases cover header lines, quoted, unquoted and embedded-markup attribute
 * values, malformed input, names that touch the tag end, and parsing into a chosen XmlElement
 * subclass.
 */
package app.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import mobile.MobileParams;
import org.junit.jupiter.api.Test;

class XmlDocumentTest {
  /**
   * Returns doc.root after parsing, which is null for text without markup, as the last malformed
   * case shows.
   */
  static XmlElement parse(String text, Class cls) {
    XmlDocument doc = new XmlDocument(new TagReader(text));
    doc.parse(cls);
    return doc.root;
  }

  @Test
  void parsesHeaderAttributesTextAndChildrenAndWritesThemBack() {
    String text = "<?xml version=\"1.0\"?>\n<!-- note -->\n<%@ page import=\"x\" %>\n"
        + "<root a=\"1\" b=two c=<BOF>x<y>z<EOF> d=\"p<%=v%>q\" >\n  hello\n"
        + "  <child k=\"v\" />\n  <box >\n    <leaf >t</leaf>\n  </box>\n  <% s(); %>\n</root>";
    XmlElement root = parse(text, null);
    // Header lines come back verbatim and b=two gains quotes. The BOF/EOF and <%= %> values stay
    // whole, and indentation around text and children is dropped, while the scriptlet keeps its
    // leading newline.
    assertEquals("<?xml version=\"1.0\"?>\n<!-- note -->\n<%@ page import=\"x\" %>\n"
        + "<root a=\"1\" b=\"two\" c=\"<BOF>x<y>z<EOF>\" d=\"p<%=v%>q\" >hello<child k=\"v\" />"
        + "<box ><leaf >t</leaf></box>\n<% s(); %></root>", root.toXml());
    assertEquals(4, root.attributeCount());
    assertEquals("b", root.getAttributeName(1));
    assertEquals("<BOF>x<y>z<EOF>", root.getAttributeValue(2));
    // The DOCTYPE line is dropped from the output, but the xml declaration is kept.
    assertEquals("<?xml version=\"1.0\"?>\n<n >t</n>",
        parse("<?xml version=\"1.0\"?>\n<!DOCTYPE n>\n<n>t</n>", null).toXml());
  }

  @Test
  void malformedDocumentsLeaveTheRootPartlyBuilt() {
    assertEquals("<a ><b >hi</b></a>", parse("<a ><b >hi</c></a>", null).toXml());
    // The quote after x never closes, so neither the attribute nor the children reach the root.
    assertEquals("<a />", parse("<a x=\"1 ><b >hi</b></a>", null).toXml());
    assertNull(parse("no markup", null));
  }

  @Test
  void takesNamesFollowedDirectlyByTheTagEnd() {
    assertEquals("<a ><b >hi</b></a>", parse("<a><b>hi</b></a>", null).toXml());
    assertEquals("<a ><b >hi</b><c /><d k=\"v\" /></a>",
        parse("<a><b>hi</b><c/><d k=\"v\"/></a>", null).toXml());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.err is swapped to capture the end-tag mismatch message, and the finally block
    // restores it.
    PrintStream was = System.err;
    System.setErr(new PrintStream(out, true));
    try {
      parse("<a x=\"1\"><b>hi</c></a>", null);
    } finally {
      System.setErr(was);
    }
    assertTrue(out.toString().contains("<b>节点是复杂节点，但却节点尾名与节点名不符"));
  }

  @Test
  void parsesIntoTheGivenSubclass() {
    XmlElement root = parse("<p x=\"1\" ><q y=\"2\" /></p>", MobileParams.class);
    assertTrue(root instanceof MobileParams);
    assertEquals("<p x=\"1\" ><q y=\"2\" /></p>", root.toXml());
  }
}
