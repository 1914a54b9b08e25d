/*
 * Checks how QueryBuilder joins params into a query and splits a query string.
 */
package mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {
  @Test
  void buildsAQueryFromParams() {
    MobileParams info = new MobileParams();
    info.setAttribute("operate", "login");
    info.setAttribute("userid", "demo");
    QueryBuilder q = new QueryBuilder(info);
    q.addParam("s", "a b+c#d%e<f>g");
    q.addParam("empty", "");
    // The empty param is left out, and the special characters in s become sequences of ~, ^ and _.
    assertEquals("operate=login&userid=demo&s=a~^_b^_~^c~_e_~d^~b~^e_^~f~_^^g", q.buildQuery());
  }

  @Test
  void parsesQueryStrings() {
    // Text before the '?' is dropped.
    assertEquals("a=1&b=2", new QueryBuilder("name?a=1&b=2").buildQuery());
    assertEquals("a=1", new QueryBuilder("a=1").buildQuery());
    assertEquals("", new QueryBuilder("name").buildQuery());
  }
}
