/*
 * Plain XmlElement subtype that holds request parameters as element attributes.
 */
package mobile;

import app.xml.XmlElement;

public class MobileParams extends XmlElement
{
  public MobileParams()
  {
    super();
  }
}
