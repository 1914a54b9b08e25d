/*
 * Parses a whole XML text through a TagReader. It skips a DOCTYPE found before or after the <?xml
 * ...?> declaration, and keeps that declaration plus any following comments and <%...%> blocks as
 * header text. It then reads the root name, builds the root element and hands the rest of the
 * input to the root's recursive parse. The header becomes the root's prefix, so serializing the
 * root writes it back out. Any exception is printed along with the reader's remaining input
 * instead of being thrown.
 */
package app.xml;

/**
 * XML文档对象，是对一个独立的XML文件的对象封装
 */
final public class XmlDocument {
	/**
	 * 维护的标签读取对象
	 */
	private TagReader reader = null;

	/**
	 * 维护的xml文件的根
	 */
	public XmlElement root = null;

	/**
	 * 根节点之前的头部内容
	 */
	private String header = "";

	/**
	 * 构造函数
	 *
	 * @param reader_ 指定的文件读取对象
	 */
	public XmlDocument(TagReader reader_) {
		super();
		this.reader = reader_;
	}

	/**
	 * 恢复成最初的状态
	 */
	final public void reset() {
		reader = null;
		root = null;
		header = "";
	}

	/**
	 * 解析文件
	 *
	 * @param classT 解析结点时应该使用的结点类型，只能是XmlElement的子类
	 */
	final public void parse(Class classT) {
		try {
			// 忽略DOCTYPE标记
			reader.readBlock("<!DOCTYPE", ">");

			// 首先处理<?xml...?>标记，并把读取到的内容记录到header中
			header = reader.readBlock("<?xml", "?>"); // 可能为null
			header = (header == null) ? "" : header;
			// DOCTYPE也可以在<?xml...?>之后
			reader.readBlock("<!DOCTYPE", ">");

			// 处理<!--...-->、<%@...%>和<%...%>标记，直到没有为止
			boolean foundBlock;

			// Repeats until a pass finds none of the three kinds, so they may come in any order.
			// '<%@' is tried before '<%' because every directive also starts with '<%'.
			do {
				foundBlock = false;

				String block = reader.readBlock("<!--", "-->");

				if (block != null) {
					foundBlock = true;
				}

				appendHeader(block);

				block = reader.readBlock("<%@", "%>");

				if (block != null) {
					foundBlock = true;
				}

				appendHeader(block);

				block = reader.readBlock("<%", "%>");

				if (block != null) {
					foundBlock = true;
				}

				appendHeader(block);
			}
			while (foundBlock);

			// 找到根标签开始的输入流
			String nodeName = reader.readNodeName();

			if (nodeName != null) {
				if (classT == null) {
					root = new XmlElement(nodeName);
				}
				else {
					// classT must have a public no-argument constructor; the default name it sets
					// is replaced by the parsed name.
					root = (XmlElement) classT.newInstance();
					root.name = nodeName;
				}

				// 把xml的头标签和其后的一些注释内容也放到prefix中
				if (header.trim().length() > 1) {
					root.prefix = header;
				}

				root.parse(reader, classT);
			}
		}
		catch (Exception e) {
			System.out.println("XML解析发生例外，reader.buf=" + reader.str);
			e.printStackTrace();
		}
	}

	/**
	 * 把块内容添加到头标签中
	 *
	 * @param s 指定的块内容
	 */
	private void appendHeader(String s) {
		// 如果没读取到注释，这时的块内容为null
		if (s != null) {
			if (header.length() > 1) {
				header = header + "\n" + s; // 每一个块一行
			}
			else {
				header = header + s;
			}
		}
	}
}
