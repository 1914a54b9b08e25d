/*
 * Tokenizes a tag-style markup string by consuming prefixes of the public field str: each read
 * method inspects the front of str, returns the piece it recognized and leaves the rest in str for
 * the next call. readNodeName stops right after the tag name, so readAttribute can then be called
 * until it returns a null name at '>' or '/>', and readNodeText takes the text that follows.
 * Values may be wrapped as <BOF>...<EOF> or contain <%...%> sections, whose ends findClosing
 * matches with nesting counted. Malformed input throws whatever XmlElement.parseError returns.
 */
package app.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class TagReader extends BufferedReader
{
  /**
   * Unparsed remainder of the input; every read method shortens it from the front, and callers may
   * inspect it between calls.
   */
  public String str="";
  
  public TagReader(String str)
  {
    // The superclass only gets an empty reader, so its own read methods see no data and all
    // parsing works on str.
    super(new BufferedReader(new StringReader("")));
    this.str=str;
  }
  
  /**
   * Returns the trimmed tag name at the front of str and moves str past it, after dropping one
   * leading <!-- --> block; returns null and consumes no tag when str starts with '</' or with
   * plain text.
   */
  public final String readNodeName() throws IOException
  {
    String name=null;
    //先跳过注释
    readBlock("<!--","-->");
    //去掉空格
    str=str.trim();
    //XML Node头: <x1 
    if(str.startsWith("<") && !str.startsWith("</"))
    {
      //<<%= 开头的特殊Node
      int nodeEnd;
      // Example: '<<%=t%>_a />' gives the name '<%=t%>' and leaves '_a />'.
      if(str.startsWith("<<%=") && (nodeEnd=str.indexOf("%>"))>0)
      {
        //<<%=....%> 形式的node元素名的特殊处理:如<<%=table_id%>_attr1 /> 
        name=str.substring(1,nodeEnd+2);
        str=str.substring(nodeEnd+2).trim();
        return name;
      }
      //不是 <<%= 开头的Node
      if((nodeEnd=str.indexOf(" "))<0)
      {
        //没有空格，看看是否有结束符号
        if((nodeEnd=str.indexOf(">"))<0)
        {
          throw XmlElement.parseError(null,"节点头没有空格或>符结尾");
        }
        //名字连同>一起取出，由下面按>截断
        nodeEnd++;
      }
      //有无空格都在这里取名
      {
        // nodeEnd is here either the first space or one past the first '>'; the checks below
        // shorten the name at a '>', '/>', tab, newline or carriage return, where index pos in
        // name maps to pos+1 in str. Example '<a/>': the name starts as 'a/>', is cut at '/>' to
        // 'a', and str keeps '/>'.
        name=str.substring(1,nodeEnd);
        //名字中含有>
        int pos;
        // Example '<a>text </a>': the space gives 'a>text', which is cut to 'a' and leaves '>text
        // </a>', so the '>' is still in str.
        if((pos=name.indexOf(">"))>0)
        {
          //有时<xNode>没有属性，也没有空格，就不好处理了.这样拦截一下
          nodeEnd=pos+1;
          //再看看<xNode/>
          if((pos=name.indexOf("/>"))>0 && pos<nodeEnd)nodeEnd=pos+1;
          name=str.substring(1,nodeEnd);
        }
        //<node\t>这种是可能的 
        if((pos=name.indexOf("\t"))>0)
        {
          nodeEnd=pos+1;
          name=str.substring(1,nodeEnd);
        }
        if((pos=name.indexOf("\n"))>0)
        {
          nodeEnd=pos+1;
          name=str.substring(1,nodeEnd);
        }
        if((pos=name.indexOf("\r"))>0)
        {
          //<node\r>这种是可能的
          nodeEnd=pos+1;
          name=str.substring(1,nodeEnd);
        }
        // A blank name, as from '< x', is rejected.
        if(name.trim().equals(""))
        {
          throw XmlElement.parseError(null,"节点名没有字符");
        }
      }
      // Only the name is consumed; attributes, '>' or '/>' stay at the front of str.
      str=str.substring(nodeEnd);
    }//end if(str.startsWith("<"))
    return name==null?name:name.trim();
  }
  
  /**
   * Returns {name, value} for the next attribute and consumes it. The name is null, and only
   * whitespace is consumed, when str starts with '>' or '/>' or has no '=' past its first
   * character; that null marks the end of a tag's attributes.
   */
  public final String[] readAttribute() throws IOException
  {
    String[] attr;
    attr=new String[2];
    attr[0]=null;
    //在属性头 或属性定义
    //有时为<xNode 当前位置 />
    str=str.trim();
    if(!str.startsWith(">") && !str.startsWith("/>"))
    {
      int attrEnd;
      if((attrEnd=str.indexOf("="))>0)
      {
        // The name is everything before the first '=' in the remaining text, trimmed.
        attr[0]=str.substring(0,attrEnd).trim();
        // After the '=', a <BOF>...<EOF> value, quoted or not, is tried before any other form.
        str=str.substring(attrEnd+1);
        
        //<BOF>...<EOF> 形式的属性值
        if((attr[1]=readBofSection())!=null)
        {
          return attr;
        }
        //以"开头的属性值
        if(str.startsWith("\""))
        {
          // The closing quote is searched from index 1; without one the attribute is rejected.
          if((attrEnd=str.indexOf("\"",1))>0)
          {
            attr[1]=str.substring(1,attrEnd);
            // str keeps the closing quote here; the <%= branch needs the text from that point, and
            // str.substring(1) further down drops it.
            str=str.substring(attrEnd);
            
            //值中含有<%=时要找到与之对应的%>
            int pos;
            //key="attr0<%=null%>attr2"
            if((pos=attr[1].indexOf("<%="))>=0)
            {
              // A <%= ... %> may itself hold quotes, so the value so far is put back in front of
              // str, the matching %> is found, and reading then goes on to the next quote.
              // Example: key="a<%="q"%>b" yields the value a<%="q"%>b.
              str=attr[1]+str;
              if((pos=findClosing("<%","%>"))<0)
              {
                String t=attr[0]; 
                attr[0]=null;
                throw XmlElement.parseError(null,
                                 "属性"+t+"中有jsp语法的头，但无其尾！");
              }
              attr[1]=str.substring(0,pos+2);
              str=str.substring(pos+2);
              
              //%>之后到"为止的部分
              if((attrEnd=str.indexOf("\""))<0)
              {
                String t=attr[0]; 
                attr[0]=null;
                throw XmlElement.parseError(null,
                                 "属性"+t+"中有jsp语法的头，但无\"号尾！");
              }
              attr[1]+=str.substring(0,attrEnd);
              str=str.substring(attrEnd);
            }
            str=str.substring(1);
          }
          else if(attrEnd==0)
          {
            attr[1]="";
          }
          else
          {
            attr[0]=null;
            throw XmlElement.parseError(null,"没有回程'\"'符号");
          }
        }//end if(str.startsWith("\""))
        else
        {
          //可能是" "结尾
          if((attrEnd=str.indexOf(" "))>=0)
          {
            //选择出回车和>
            String t=str.substring(0,attrEnd);
            // Unquoted value: it ends at the first space, or earlier at a newline, or at a '>' or
            // '/>' when it holds no <%=. Example 'b/> c' gives 'b' and leaves '/> c'.
            int p;
            //针对part2\n<xLoadingEditAction_User ui=tab0 />这种
            if((p=t.indexOf("\n"))>=0)
            {
              t=str.substring(0,p);
              attrEnd=p;
            }
            //<xNode a=b
            if((p=t.indexOf(">"))>0 && t.indexOf("<%=")<0)
            {
              //判断一下是否为<xNode a=b>
              attrEnd=p;
              if((p=t.indexOf("/>"))>0)
              {
                //是<xNode a=b/>这种情况
                attrEnd=p;
              }
            }
            //尽可能选出这个属性的值
            attr[1]=str.substring(0,attrEnd);
            str=str.substring(attrEnd);
          }
          else if(str.endsWith("/>"))
          {
            //属性值后没有空格，以/>结尾
            attr[1]=str.substring(0,str.length()-"/>".length());
            // With no space left, the value is accepted only when the remaining text ends in '/>';
            // 'b/>' gives 'b' and leaves '/>'.
            str=str.substring(attr[1].length());
          }
          else
          {
            attr[0]=null;
            throw XmlElement.parseError(null,"属性没有结束标记");
          }
        }//end else of if(str.startsWith("\""))
      }//end if((attrEnd=str.indexOf("="))>0)
    }//end if(!str.startsWith(">"))
    return attr;
  }
  /**
   * Returns trimmed node text and consumes it: a <BOF>...<EOF> section, a double-quoted string, or
   * everything up to the next '<'. At '<%' or '<!--' it returns an empty string and consumes
   * nothing, leaving those blocks to readScriptlets and readComments; text with no later '<' is
   * rejected.
   */
  public final String readNodeText() throws IOException
  {
    //<BOF>...<EOF> 形式的内容
    String cont;
    if((cont=readBofSection())!=null)
    {
      return cont;
    }
    //为其它text
    cont="";
    int p;
    if(str.startsWith("\""))
    {
      if((p=str.indexOf("\"",1))>=0)
      {
        cont=str.substring(1,p);
        // The quotes are dropped and str resumes after the closing quote.
        str=str.substring(p+1);
      }
      else
      {
        throw XmlElement.parseError(null,
                          "内容有\"符号开始，但没有用其结束");
      }
    }//end if(str.startsWith("\""))
    else if(str.startsWith("<%") || str.startsWith("<!--"))
    {
      cont="";
    }
    else
    {
      //内容到下一个<为止
      if((p=str.indexOf("<"))>=0)
      {
        cont=str.substring(0,p);
        // The '<' stays in str as the start of the next tag.
        str=str.substring(p);
      }
      else
      {
        throw XmlElement.parseError(null,
                          "节点内容没有结束");
      }
    }
    return cont==null?cont:cont.trim();
  }
  /**
   * Returns the block from beginFlag through the first endFlag, both included, and removes it from
   * str. str is trimmed even when nothing is found; null means a flag is null, str does not start
   * with beginFlag, or endFlag is missing. Nesting is not counted here.
   */
  public final String readBlock(String beginFlag,String endFlag)
  {
    if(beginFlag==null || endFlag==null)return null;
    String s=null;
    //块的头 尾
    str=str.trim();
    int p;
    if(str.startsWith(beginFlag))
    {
      if((p=str.indexOf(endFlag))>=0)
      {
        s=str.substring(0,p+endFlag.length());
        str=str.substring(p+endFlag.length());
      }
    }
    return s;
  }
  /**
   * Collects consecutive <%...%> blocks at the front of str, each followed by a newline; an empty
   * string means none were there.
   */
  public final String readScriptlets()
  {
    String all="";
    String line;//<%...%>
    while((line=readBlock("<%","%>"))!=null)
    {
      all+=line+"\n";
    }
    return all;
  }
  /**
   * Works like readScriptlets, for <!-- --> comments.
   */
  public final String readComments()
  {
    String all="";
    String line;//<!-- ... -->
    while((line=readBlock("<!--","-->"))!=null)
    {
      all+=line+"\n";
    }
    return all;
  }
  /**
   * Reads a <BOF>...<EOF> section at the front of str and returns it with both markers, or returns
   * null and consumes nothing. When quoted, the closing quote must follow <EOF> after optional
   * whitespace; unquoted, a quote right after <EOF> is rejected. Nested <BOF> markers are matched
   * through findClosing.
   */
  private String readBofSection() throws IOException
  {
    //<BOF>...<EOF> 形式的内容，可以被"包住
    String cont=null;
    if(str.startsWith("\"<BOF>"))
    {
      int p;
      if((p=findClosing("<BOF>","<EOF>"))<0)
      {
        throw XmlElement.parseError(null,
                          "有\"BOF但没有EOF\"");
      }
      cont=str.substring(1,p+"<EOF>".length());
      str=str.substring(p+"<EOF>".length());
      str=str.trim();
      if(str.startsWith("\""))
      {
        str=str.substring(1);
      }
      else
      {
        throw XmlElement.parseError(null,
                          "EOF后没有紧跟'\"'");
      }
    }//end if
    else if(str.startsWith("<BOF>"))
    {
      int p;
      if((p=findClosing("<BOF>","<EOF>"))<0)
      {
        throw XmlElement.parseError(null,
                          "有BOF但没有EOF");
      }
      // Both markers are five characters long, so adding the <BOF> length still ends the section
      // right after <EOF>.
      cont=str.substring(0,p+"<BOF>".length());
      str=str.substring(p+"<EOF>".length());
      if(str.startsWith("\""))
      {
        throw XmlElement.parseError(null,
                          "是BOF开头但是EOF\"结尾");
      }
      str=str.trim();
    }//end of elseif
    return cont;
  }
  //找到与第一个beginFlag配对的endFlag位置，嵌套的beginFlag会被计数；找不到时返回负数
  private int findClosing(final String beginFlag,final String endFlag)
  {
    // depth counts open beginFlags: each endFlag found closes one, and every beginFlag between the
    // previous end and this one opens another. Matching starts at the first beginFlag anywhere in
    // str. Example '<BOF>a<BOF>b<EOF>c<EOF>' returns 18, the start of the second <EOF>.
    int depth=1,p=0,e;
    e=str.indexOf(beginFlag)+beginFlag.length();
    while(depth>0)
    {
      p=str.indexOf(endFlag,e);
      if(p<0)return p;
      String con=str.substring(e,p);
      depth--; //去掉结束符号
      int nestedCount=0;
      int h=0;
      while((h=con.indexOf(beginFlag,h))>=0)
      {
        h+=beginFlag.length();
        nestedCount++;
      }
      depth+=nestedCount; //补齐嵌套的开始符号
      e=p+endFlag.length();
    }
    return p;
  }
}//end class
