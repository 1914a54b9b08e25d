/*
 * Keeps request parameters as attributes of a MobileParams element and renders them as a
 * 'key=value&...' string. Parameters come from a query string, from a MobileParams copied by
 * serializing it to XML and parsing it back through TagReader and XmlDocument, or one at a time
 * through addParam, which escapes special characters. buildQuery skips empty values and adds no
 * URL encoding.
 */
package mobile;

import app.xml.TagReader;
import app.xml.XmlDocument;
import app.xml.XmlElement;

public final class QueryBuilder
{
  /**
   * Parallel to SPECIAL_CHARS: the character at index i is replaced by the sequence at index i. No
   * sequence contains a special character, so later passes never re-escape earlier replacements.
   */
  private static String[] ESCAPE_SEQUENCES={"^_~^","~_e_~","^~b~^","_^~","~_^^","~^_"};//for+#%<>空格
  private static String[] SPECIAL_CHARS={"+","#","%","<",">"," "};//encoder_const
  private MobileParams params=new MobileParams();
  public QueryBuilder()
  {
  }
  public QueryBuilder(String queryString)
  {
    params=parseQuery(queryString);
  }
  public QueryBuilder(final MobileParams info)
  {
    // A null info leaves this cleared element in place; otherwise the parsed root replaces it.
    params.clear();
    if(info!=null)
    {
      String s=info.toXml();
      XmlElement d=null;
      if(s!=null && !s.trim().equals(""))
      {
        TagReader tr = new TagReader(s);
        XmlDocument xmldoc=new XmlDocument(tr);
        xmldoc.parse(MobileParams.class);
        d=xmldoc.root;
        xmldoc.reset();
      }
      params=(MobileParams)d;
    }
  }
  public final String buildQuery()
  {
    String props="";
    for(int i=0;i<params.attributeCount();i++)
    {
      String k=params.getAttributeName(i);
      String v=params.getAttributeValue(i);
      // Example: a='1', b='' and c='x' produce 'a=1&c=x' once the leading '&' is cut below.
      if(v.equals(""))continue;
      props+="&"+k+"="+v;
    }
    if(props.startsWith("&"))
    {
      props=props.substring(1);
    }
    return props;
  }
  public final void addParam(String key,String value)
  {
    // Null keys or values are ignored, and blank values are stored unescaped. Example: 'a b+c' is
    // stored as 'a~^_b^_~^c'.
    if(key==null || value==null)return;
    if(value!=null && value.trim().length()>0)
    {
      for(int i=0;i<SPECIAL_CHARS.length;i++)
      {
        if(value.indexOf(SPECIAL_CHARS[i])>=0)
          value=value.replace(SPECIAL_CHARS[i],ESCAPE_SEQUENCES[i]);
      }
    }
    params.putAttribute(key,value);
  }
  
  
  /**
   * 
   * <p>Description: </p>
   * @param str 串如：userid=001010&password=tac&table-name=lm_user
   */
  private static MobileParams parseQuery(String str)
  {
      // Parses 'name?k=v&k2=v2': the part before '?' becomes the element name when not blank, and
      // each '&' group holding '=' becomes a trimmed attribute split at its first '='. Without '?'
      // or '&', a single 'k=v' becomes an untrimmed attribute and text without '=' becomes the
      // name; null gives an empty element.
      MobileParams vo=new MobileParams();
      String moduleid="";
      if(str!=null) //是请求字串
      {
        String query=str.trim();
        //组间有？以后的串和用&分离的各自单独组
        int qu=query.indexOf("?");
        if(qu>=0)
        {
          moduleid=query.substring(0,qu);
          query=query.substring(qu+1);
        }
        else
        {
          int and=str.indexOf("&");
          if(and<0)
          {
            int equ=str.indexOf("=");
            if(equ>=0)
            {
              String[] mp=query.split("=",2);
              if(mp.length>1)vo.setAttribute(mp[0],mp[1]);
            }
            else
            {
              vo.setName(str);
            }
            return vo;
          }
        }
        String[] gs=query.split("&");
        if(moduleid!=null && !moduleid.trim().equals(""))
        {
          vo.setName(moduleid);
        }
        for(int i=0;i<gs.length;i++)
        {
          String[] kv=gs[i].split("=",2);
          if(kv.length>1)vo.setAttribute(kv[0].trim(),kv[1].trim());
        }
      }
      return vo;
  }
}
