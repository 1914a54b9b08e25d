/*
 * Client for a web application's lm_queryservlet: the constructor fixes the base URL from host,
 * port and project path, login posts the password as a form field and keeps a reply longer than 30
 * characters as the session id, and sendToWeb and sendImgToWeb attach that id to later requests.
 * Parameters are assembled with QueryBuilder and form posts go through one shared ServletClient,
 * while image uploads write their own HTTP request on a raw socket. main shows a login followed by
 * a query.
 */
package mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Mobile
{
  /**
   * Session id from the last login; null until a reply longer than 30 characters arrives, and
   * reset at each login attempt.
   */
  private String jsessionid=null;
  private String host=null;
  private String port=null;
  private String webappName=null;
  /**
   * Its baseUrl is set once in the constructor and prefixes every form post target.
   */
  private ServletClient conn=new ServletClient();
  //for 上传图片
  private Socket so=null;
  /**
   * These stream fields serve the current upload and are set back to null after a successful one.
   */
  private OutputStream out=null;
  private BufferedReader in=null;
  
  /**
   * 
   * @param host String
   * @param port String
   * @param projectName String 必须为工程名，如果null则默认为lm
   */
  public Mobile(String host,String port,String projectName)
  {
    // null becomes 'lm'; slashes and backslashes are stripped from both ends and the result is
    // wrapped in '/'. Example ' /shop\ ' becomes '/shop/'; a name made only of slashes becomes
    // '/'.
    if(projectName==null)projectName="lm";
    else projectName=projectName.trim();
    while(projectName.startsWith("/") || projectName.startsWith("\\"))
    {
      projectName=projectName.substring(1);
    }
    while(projectName.endsWith("/") || projectName.endsWith("\\"))
    {
      projectName=projectName.substring(0,projectName.length()-1);
    }
    if(projectName.length()==0)projectName="/";
    else
    {
      projectName="/"+projectName+"/";
    }
    this.webappName=projectName;
    this.host=host;
    this.port=port;
    conn.baseUrl="http://"+host+":"+port+this.webappName;
  }
  
  /**
   * 登录
   * @param userid String 只能为传过来的 userid
   * @param pwd String 只能为传过来的 password
   * @param tableName String 必须为 传过来的 table-name
   * @return String 服务端返回的串(长度大于30时为jsessionid)或错误码
   */
  public String login(String userid,String pwd,String tableName)
  {
    // The codes '301' (no user id) and '302' (no password) are returned before any request is
    // made.
    String jsid=null;
    if(userid==null)
    {
      jsid="301";
    }
    else if(pwd==null)
    {
      jsid="302";
    }
    if(jsid!=null)return jsid;
    if(tableName==null || tableName.trim().length()==0)
    {
      tableName="lm_user";
    }
    //ret==login，密码放在表单里，不放在url中
    MobileParams info=new MobileParams();
    info.setAttribute("jw_extends","true");
    info.setAttribute("operate","login");
    info.setAttribute("tablename",tableName);
    // The user id is URL-encoded as UTF-8 here because buildQuery joins values without encoding
    // them.
    info.setAttribute("userid",URLEncoder.encode(userid,StandardCharsets.UTF_8));
    QueryBuilder builder=new QueryBuilder(info);

    String servletName="lm_queryservlet";
    servletName=servletName+"?"+builder.buildQuery();
    byte[] jsidB=conn.postForm(pwd,servletName,"password");
    // Clearing first means a failed or short reply leaves no earlier session behind.
    this.jsessionid=null;
    if(jsidB!=null)
    {
      // The reply is decoded with the platform default charset; a trimmed reply of 30 characters
      // or fewer is returned but not kept as a session.
      jsid=new String(jsidB);
      jsid=jsid.trim();
      if(jsid.length()>30)
      {
        this.jsessionid=jsid;
      }
    }
    return jsid;
  }
  /**
   * Posts body as the 'data' form field and returns the reply text, or null when the post fails.
   * values is a query string parsed by QueryBuilder, jw_extends=true is added, and a stored
   * session id goes into the servlet path as ';jsessionid=...'. A null or blank body is sent as
   * empty.
   */
  public String sendToWeb(String values,String body)
  {
    String queryBody=null;
    if(body==null || body.trim().length()==0)
    {
      body="";
    }
    String servletName="lm_queryservlet";
    if(jsessionid!=null && jsessionid.length()>30)
    {
      servletName+=";jsessionid="+jsessionid;
    }
    // Values taken from the query string stay as written; only parameters added through addParam
    // get special characters replaced.
    QueryBuilder builder=new QueryBuilder(values);
    builder.addParam("jw_extends","true");
    String para=builder.buildQuery();
    if(para!=null && para.length()>0)servletName+="?"+para;
    byte[] s=conn.postForm(body,servletName,"data");
    if(s!=null)
    {
      queryBody=new String(s);
    }
    return queryBody;
  }
  /**
   * Uploads imgData with the parameters in values and always returns null, so the server reply is
   * not passed back. A null or empty image becomes an empty upload; blank values only print a
   * message.
   */
  public String sendImgToWeb(String values,byte[] imgData)
  {
    if(imgData==null ||imgData.length==0)
    {
      imgData=new byte[0];
    }
    if(values==null || values.trim().length()==0)
    {
      System.out.println("上传图片时，url为空了！");
    }
    else
    {
      if(values!=null && values.indexOf("=")<0)
      {
        // Example: 'a/b.jpg' becomes 'url=a/b.jpg'.
        values="url="+values;
      }
      QueryBuilder builder=new QueryBuilder(values);
      builder.addParam("jw_extends","true");
      builder.addParam("operate","upload_img");
      uploadBytes(builder.buildQuery(),imgData);
    }
    return null;
  }
  
  /**
   * 上传图片
   * @param query String 请求参数串
   * @param jpgBytes byte[]
   * @return byte[] 总是 null
   */
  private final byte[] uploadBytes(String query,byte[] jpgBytes)
  {
    try
    {
      StringBuffer sb=new StringBuffer();
      // The request is written by hand: a request line with webapp path, session id and query,
      // then keep-alive, Host, File-Size, Content-Length and Bytes-Range headers, a blank line and
      // the raw bytes.
      sb.append("POST "+webappName+"lm_queryservlet;jsessionid=" +
              jsessionid + "?" + query + " HTTP/1.1\r\n");
      sb.append("Connection: keep-alive\r\n");
      sb.append("Keep-Alive: 300\r\n");
      sb.append("Host: " + host + ":" + port + "\r\n");
      sb.append("File-Size: "+jpgBytes.length+"\r\n");
      String partsRange="1~10";
      so=new Socket(host,Integer.parseInt(port));
      // Reads time out after 4000 ms; a timeout lands in the catch block like any other failure.
      so.setSoTimeout(4000);
      out=so.getOutputStream();
      in=new BufferedReader(new InputStreamReader(so.getInputStream()));
      byte[] c=sb.toString().getBytes();
      out.write(c,0,c.length);
      
      //上传图片内容长度
      String lengthHeader="Content-Length: "+jpgBytes.length+"\r\n";
      String rangeHeader="Bytes-Range: "+partsRange+"\r\n\r\n";
      out.write(lengthHeader.getBytes(),0,lengthHeader.length());
      out.write(rangeHeader.getBytes(),0,rangeHeader.length());
      out.write(jpgBytes,0,jpgBytes.length);
      out.flush();
      String line;
      // Reply lines are read until one contains 'jwok' or the stream ends; nothing else is taken
      // from them.
      while((line=in.readLine())!=null)
      {
        if(line.indexOf("jwok")>=0)break;//检测到关键字退出
      }
      // Closing a socket's stream also closes the socket.
      out.close();
      out=null;
      in.close();
      in=null;
    }
    catch(Exception e)
    {
      System.out.println("sendImg().e="+e.getMessage());
      // On failure the error message is printed and the socket is closed here.
      try{if(so!=null)so.close();}catch(Exception e2){}
    }
    return null;
  }
  /**
   * Demo: logs in on localhost, then sends one query with a JSON-like data body.
   */
  public static void main(String[] args)
  {
    Mobile t=new Mobile("localhost","8080","lm");
    String jsid=t.login("demo","YOUR_PASSWORD","lm_user");
    System.out.println("登录得到 jsessionid="+jsid);
    //得到了jsessionid 就可以连接了
    String reqValues="jw_extends=true&operate=query&moduleid=00090A50260D5"+
                     "&type=01&day=2012-10-12";
    String body="\"data\":{\"table-name\":\"CQL-10\"," + 
                      "\"userid\":\"001003\"," + 
                      "\"unit_id\":\"002004\",\"section_id\":\"004006\"}";
    String s=t.sendToWeb(reqValues,body);
    System.out.println("s="+s);
    System.out.println("s2="+s);
  }
}
