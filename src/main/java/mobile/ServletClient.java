/*
 * Posts a single URL-encoded form field to a path under baseUrl and returns the whole response
 * body as bytes. postForm has openConnection build the connection and write the body, then reads
 * the reply; a failure in either step is printed and turns into a null result.
 */
package mobile;

import app.xml.GrowableByteBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * <p>Title: 与服务端连接的类</p>
 *
 * <p>Description: Post方式发送表单功能</p>
 */
public final class ServletClient
{
  public String baseUrl="";
  
  /**
   * <p>Description: 以表单方式向 Servlet 发送内容并读取返回</p>
   *
   * @param postBody   String 表单参数的值
   * @param target     String 相对 baseUrl 的地址
   * @param prefixName String 表单参数名
   * @return           byte[] 服务端返回的内容，出错时为 null
   */
  public final byte[] postForm(String postBody,String target,String prefixName)
  {
    byte[] rets;
    try
    {
      // openConnection has already written the body; getInputStream then completes the request and
      // waits for the reply.
      URLConnection connection=openConnection(postBody,target,prefixName);
      InputStream ins = connection.getInputStream();
      // The full reply is collected through GrowableByteBuffer before the stream is closed.
      GrowableByteBuffer content = new GrowableByteBuffer(ins,10*1024);
      rets=content.toByteArray();
      ins.close();
    }
    catch(Exception e)
    {
      System.out.println("sendXMLToServlet().e="+e.getMessage()+"\r\n"+postBody);
      rets=null;
    }
    return rets;
  }
  private URLConnection openConnection(String xml,String url,String name) throws IOException
  {
    try
    {
      // url is appended as given, so it can carry ';jsessionid=' and a query string.
      String pageURL=baseUrl+url;
      URL serviceLocator = new URL(pageURL);
      // form connection
      URLConnection connection = serviceLocator.openConnection();
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      // The body is built in memory first so its byte count is known for Content-Length before the
      // output stream is opened. The one-argument URLEncoder.encode uses the platform default
      // charset.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
      PrintWriter output = new PrintWriter(buffer, true);
      // one form parameter, named by 'name'
      output.print(name+ "=" + URLEncoder.encode(xml));
      // print does not trigger the PrintWriter's auto-flush, so this flush is what moves the text
      // into buffer.
      output.flush();
      // set content type
      connection.setRequestProperty("Content-Length", String.valueOf(buffer.size()));
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // With doOutput set, an HTTP connection sends this as a POST; headers have to be set before
      // this stream is requested.
      OutputStream realoutputstream = connection.getOutputStream();
      buffer.writeTo(realoutputstream);
      return connection;
    }
    catch(Exception e)
    {
      System.out.println("与servlet相连出问题"+" sendOrderToDb.e="+e.getMessage());
      // Rethrown after logging, so postForm also reports it and returns null.
      throw e;
    }
  }
}
