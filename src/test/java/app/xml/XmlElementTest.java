/*
 * Checks XmlElement's attribute handling and writing, and how renaming or clearing a parsed child
 * shows in its parent's output.
 */
package app.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class XmlElementTest {
  /** Keeps every element the parser creates, so that a test can reach the children. */
  public static class Recorded extends XmlElement {
    /**
     * The list is filled in construction order and shared by all tests, so a test must clear it
     * before parsing.
     */
    static final List<XmlElement> made = new ArrayList<>();

    public Recorded() {
      made.add(this);
    }
  }

  @Test
  void buildsAnElementAndWritesItOut() {
    XmlElement e = new XmlElement("item");
    e.setAttribute("a", "1");
    e.putAttribute("b", "2");
    // Replaces a's value in place, so a stays at index 0.
    e.setAttribute("a", "3");
    // A null value adds no attribute, which leaves the count at 2.
    e.putAttribute("c", null);
    assertEquals(2, e.attributeCount());
    assertEquals("a", e.getAttributeName(0));
    assertEquals("3", e.getAttributeValue(0));
    assertEquals("<item a=\"3\" b=\"2\" />", e.toXml());
    assertEquals(e.toXml(), e.toString());
  }

  @Test
  void renamesAndClearsChildrenUnderTheirParent() {
    Recorded.made.clear();
    XmlElement root = XmlDocumentTest.parse("<p k=\"v\" ><x >1</x><y >2</y><z >3</z></p>", Recorded.class);
    // Index 0 is the root p, and x and y follow in document order.
    XmlElement x = Recorded.made.get(1), y = Recorded.made.get(2);
    assertSame(root, x.getParent());
    x.setName("w");
    assertEquals("<p k=\"v\" ><w >1</w><y >2</y><z >3</z></p>", root.toXml());
    y.clear();
    assertEquals("<p k=\"v\" ><w >1</w><z >3</z></p>", root.toXml());
    root.clear();
    assertEquals("<p />", root.toXml());
  }
}
