package app.xml;

/**
 * 对象当作xml节点的基类
 */
abstract public class XmlNode {
	/**
	 * 返回节点名
	 */
	abstract public String getName();

	/**
	 * 返回父节点
	 */
	abstract public XmlNode getParent();
}
