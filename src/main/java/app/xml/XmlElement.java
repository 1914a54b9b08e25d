/*
 * Holds one node of a parsed tree and rebuilds the tree from a TagReader. parse consumes the
 * reader's unread text for this node's attributes, body text, directive, scriptlet and comment
 * blocks, children and end tag, and recurses into each child. Children live in a map keyed by name
 * with a separate list fixing their order, and attributes are kept the same way. Each name
 * therefore occurs once, and a repeated name replaces the earlier entry in place. formatNode
 * writes the subtree back out as text, and parseError adds the node's dotted path and that text to
 * error messages.
 */
package app.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * XmlElement对象用来表示一个XML节点
 */
public class XmlElement extends XmlNode {
    /**
     * 维护xml结点名称
     */
    protected String name = "";

    /**
     * 结点头标签之后读取到的结点文本
     */
    private String text = "";

    /**
     * 存放子结点对象的HashMap，以子节点的名称作为key来维护
     */
    private HashMap children = new HashMap();

    /**
     * 存放子结点key的ArrayList，来维护结点的顺序
     */
    private ArrayList childOrder = new ArrayList();

    /**
     * 存放结点属性内容的HashMap
     */
    private HashMap attributes = new HashMap();

    /**
     * 存放结点属性key的ArrayList，来维护属性的顺序
     */
    private ArrayList attributeNames = new ArrayList();

    /**
     * 父结点
     */
    private XmlElement parent = null;

    /**
     * 结点头标签之后读取到的指令、脚本和注释内容
     */
    private String bodyText = "";

    /**
     * 与节点相关的前置内容，只有根节点有
     */
    public String prefix = "";

    /**
     * 与节点相关的尾部内容，每个节点都有
     */
    private String trailingText = "";

    /**
     * 缺省构造函数
     */
    public XmlElement() {
        // 缺省结点名为 "f"
        this("f");
    }

    /**
     * 构造函数
     *
     * @param name_ 指定的结点名
     */
    public XmlElement(String name_) {
        super();

        this.name = name_.trim();
    }

    /**
     * 设置父结点
     *
     * @param parent_ 指定的父结点
     */
    private void setParent(XmlElement parent_) {
        // null is accepted and detaches the node.
        this.parent = parent_;
    }

    /**
     * 返回当前结点在树中的深度
     *
     * @return 结点在树中的深度
     */
    private int depth() {
        int currentDepth = 0;

        if (parent != null) {
            // Counts parent links up to the root, so the root is 0 and its child is 1.
            currentDepth = parent.depth() + 1;
        }

        return currentDepth;
    }

    /**
     * 在指定的位置插入子结点
     *
     * @param index   位置
     * @param name_   子结点名
     * @param newNode 子结点
     */
    private void insertChild(int index, String name_, XmlElement newNode) {
        XmlElement oldNode;

        // An index outside 0..size, such as the -1 used by parse, appends at the end.
        if (index < 0 || index > this.childOrder.size()) {
            index = childOrder.size();
        }

        if (name_ == null || newNode == null) {
            return;
        }

        // A child of the same name is replaced rather than added. The old node is detached and the
        // new one takes its slot in childOrder, so a second <item> under one parent replaces the
        // first.
        if ((oldNode = getChild(name_.trim())) != null) {
            // 要替换的新旧结点是同一个对象就什么都不做了
            if (newNode == oldNode) {
                return;
            }

            // 老的结点把父结点断开
            oldNode.setParent(null);

            // 结点顺序不变，保持老结点所在的位置不变
            // 把旧结点从列表中删除
            children.remove(name_.trim());
            // 新结点把父结点设定为自己
            newNode.setParent(this);
            // 把新插入的子结点对象的引用保存到table中
            children.put(name_, newNode);
        }
        else {
            // 新结点把自己的父设定为本结点
            newNode.setParent(this);
            // 把子结点的名字作为字符串保存到list中
            childOrder.add(index, name_.trim());
            // 把新插入的子结点对象的引用保存到table中
            children.put(name_, newNode);
        }
    }

    /**
     * 返回指定索引的子节点
     *
     * @param index 指定的索引
     * @return 子节点
     */
    private XmlElement childAt(int index) {
        // Returns null for an index at or past the end.
        if (childOrder.size() <= index) {
            return null;
        }

        return getChild(((String) childOrder.get(index)).trim());
    }

    /**
     * 删除指定的子结点
     *
     * @param childNode 指定的结点
     */
    private void removeChild(XmlElement childNode) {
        if (childNode == null) {
            return;
        }

        String nodeName = childNode.name.trim();
        XmlElement oldNode;

        // Removing the name from childOrder drops its first equal entry and keeps the other names
        // in order.
        if (nodeName != null && !(nodeName = nodeName.trim()).equals("")) {
            if ((oldNode = (XmlElement) children.get(nodeName)) != null) {
                // 断开与父结点的关系
                oldNode.setParent(null);

                // 移除结点
                children.remove(nodeName);
            }

            childOrder.remove(nodeName);
        }
    }

    /**
     * 向节点中追加属性
     *
     * @param name_  属性名
     * @param value_ 属性值
     */
    final public void putAttribute(String name_, String value_) {
        if (name_ == null || value_ == null) {
            return;
        }

        name_ = name_.trim();

        // An existing name keeps its first position in attributeNames and only its value changes.
        // For example, a=1, b=2, then a=3 leaves the order a, b with a="3".
        Object obj = attributes.get(name_);

        if (obj != null) {
            attributes.remove(name_);
        }
        else {
            attributeNames.add(name_);
        }

        attributes.put(name_, value_);
    }

    /**
     * 返回制定索引的属性名
     *
     * @param index 指定的属性索引
     * @return 属性名
     */
    private String getAttributeNameAt(int index) {
        return (String) attributeNames.get(index);
    }

    /**
     * 返回指定索引的属性值
     *
     * @param index 指定的属性索引
     * @return 属性值
     */
    private String getAttributeValueAt(int index) {
        // Looks the value up through the name stored at that index, so it follows attribute
        // insertion order.
        return (String) (attributes.get(((String) attributeNames
                .get(index)).trim()));
    }

    /**
     * 返回取得指定名称的子结点
     *
     * @param childName 指定的子结点名称
     * @return 子结点
     */
    private XmlElement getChild(String childName) {
        if (childName == null) {
            return null;
        }

        childName = childName.trim();

        return (XmlElement) children.get(childName);
    }

    /**
     * 显示本结点在树中的路径
     *
     * @return 路径
     */
    private String getPath() {
        // Puts each ancestor's name in front with a dot, so a child item of root doc gives
        // "doc.item".
        String path = name;
        XmlNode tempNode = parent;

        while (tempNode != null) {
            path = tempNode.getName() + "." + path;
            tempNode = tempNode.getParent();
        }

        return path;
    }

    /**
     * 从TagReader分析出标签，进而重建DOM树
     *
     * @param classT_ 构造节点的类型，只能是XmlElement的子类，缺省是XmlElement
     * @param reader  结点标记读取对象
     * @throws IOException 分析过程中遇到反常情况
     */
    public final void parse(TagReader reader, Class classT_)
            throws IOException {
        int abort = 0;
        String abortMsg = null;

        try {
            String[] attr = null;

            // 开始结点
            while (((attr = reader.readAttribute()) != null)
                    && (attr[0] != null)) {
                this.putAttribute(attr[0], attr[1]);
            }

            // Runs only once; break leaves it with abort set, so the error is raised after the
            // catch with this node's path.
            do {
                // 结点头以">"结束时才有结点体
                boolean hasBody = false;
                // str is the unconsumed input; each step trims it and strips the token it
                // matched, so the order of these reads decides what is parsed next.
                reader.str = reader.str.trim();

                // A leading '>' means the start tag is closed and a body follows; otherwise the
                // tag should end with '/>', checked below.
                if (reader.str.startsWith(">")) {
                    hasBody = true;
                    reader.str = reader.str.substring(1);
                }

                // 处理body
                if (hasBody) {
                    String temp = reader.readNodeText();
                    // 获取结点头之后的文本
                    this.text = (temp == null) ? "" : temp;

                    // 读取节点后的文件头内容，采用循环的方法，读取的内容最后统一放入bodyText中
                    String myBlock = "";

                    // Collects every directive block in a row, each followed by a newline.
                    while ((temp = reader.readBlock("<%@", "%>")) != null) {
                        myBlock += temp + "\n";
                    }

                    if (myBlock != null) {
                        bodyText += myBlock;
                    }

                    // 读脚本部分<%%>
                    if ((myBlock = reader.readScriptlets()) != null
                            && myBlock.length() > 0) {
                        bodyText += "\n" + myBlock;
                    }

                    // 依次读取注释
                    if ((myBlock = reader.readComments()) != null) {
                        bodyText += myBlock;
                    }

                    // 循环添加子结点
                    XmlElement child;
                    String childName;

                    // Each child parses its whole subtree before the next name is read, so
                    // siblings are consumed in document order.
                    while ((childName = reader.readNodeName()) != null) {
                        if (classT_ == null) {
                            child = new XmlElement(childName);
                        }
                        else {
                            try {
                                // classT_ needs a public no-argument constructor; the default name
                                // is then overwritten by the parsed name.
                                child = (XmlElement) (classT_.newInstance());
                                child.name = childName;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                throw parseError(this,
                                        "在此处用于创建节点的Class类型不对，一定要为LM_XMLElement子类！");
                            }
                        }

                        if (this.equals(child)) {
                            System.out.println("不能自己添加到自己，");
                        }
                        else if (child != null) {
                            this.insertChild(-1, child.name.trim(), child);
                        }

                        child.parse(reader, classT_);
                    }
                }

                // 清除inline-注释
                reader.readBlock("<!--", "-->");

                // 结点属性结束"/>"结点结束
                String endTagName = null;
                reader.str = reader.str.trim();

                // '/>' gives an empty end name, which is accepted only when no child was added.
                if (reader.str.startsWith("/>")) {
                    endTagName = "";
                    reader.str = reader.str.substring(2);
                }
                else {
                    if (reader.str.startsWith("</")) {
                        int pos = -1;

                        // 结点尾名为"<%=...%>"形式时需要特殊处理
                        if (reader.str.startsWith("</<%=")
                                && (pos = reader.str.indexOf("%>")) > 0) {
                            endTagName = reader.str.substring(2, pos + 2);
                            reader.str = reader.str.substring(pos + 2)
                                    .trim();

                            if (reader.str.startsWith(">")) {
                                reader.str = reader.str.substring(1);
                            }
                        }
                        else if ((pos = reader.str.indexOf(">")) > 0) {
                            // For "</item >" the end name is "item", which is compared with this
                            // node's name below.
                            endTagName = reader.str.substring(2, pos).trim();
                            reader.str = reader.str.substring(pos + 1);
                        }
                    }
                    else {
                        // Anything other than '/>' or '</' here is an error raised without node
                        // details.
                        throw parseError(null, "没有节点尾");
                    }
                }

                // 检查结点尾是否正确
                if (endTagName == null) {
                    abort = 1;
                    abortMsg = "<" + name + ">节点没有结节点尾";
                    break;
                }
                else if (endTagName.equals("")) {
                    if (this.childOrder.size() > 0) {
                        abort = 1;
                        abortMsg = "<" + name + ">节点应该是简单节点，但却有子节点";
                        break;
                    }
                }
                else if (!endTagName.equals(this.name)) {
                    abort = 1;
                    abortMsg = "<" + name + ">节点是复杂节点，但却节点尾名与节点名不符";
                    break;
                }
            }
            while (false);
        }
        catch (IOException e) {
            // Reader failures, including errors thrown by child parses, are rethrown with this
            // node's path and text added, so a nested error gains each ancestor's details.
            throw parseError(this, e.getMessage() + "\n");
        }

        // 处理中止
        if (abort != 0) {
            throw parseError(this, abortMsg);
        }

        // 读取节点尾部的文件头内容
		String myBlock = null;

		// Every <%...%> block following the end tag is kept as trailing text, one per line; the
		// final newline is dropped below.
		while ((myBlock = reader.readBlock("<%", "%>")) != null) {
			this.trailingText += myBlock + "\n";
		}

		// 去掉最后的换行
		if (this.trailingText.endsWith("\n")) {
			this.trailingText = this.trailingText.substring(0, this.trailingText.length() - 1);
		}
	}

	/**
	 * 生成分析错误时的异常
	 *
	 * @param node 分析出错的结点
	 * @param text 错误描述
	 * @return IOException
	 */
	public static IOException parseError(XmlElement node, String text) {
		// When a node is given, the message also gets its dotted path and serialized subtree.
		text = (text == null) ? "" : text;

		if (node != null) {
			text += ",path=" + node.getPath() + "\n node=" + node.toXmlString();
		}

		return new IOException(text);
	}

	/**
	 * 显示以本结点为根的子树的内容
	 *
	 * @return XML文本
	 */
	private String toXmlString() {
		return formatNode(null);
	}

	/**
	 * 生成以自身为根的子树的XML字符串形式
	 *
	 * @param raw_space 指定的缩进
	 * @return XML字符串形式
	 */
	private String formatNode(String raw_space) {
		final String indentString = "  ";
		String space = "";
		XmlElement child;
		int i = 0;
		String childText, prefixString = this.prefix;

		// Indentation is two spaces per depth level after raw_space, added only when raw_space is
		// non-null. toXml, toString and toXmlString pass null, so their output has no indentation.
		if (raw_space != null) {
			for (i = 0; i < this.depth(); i++) {
				space += indentString;
			}

			space = raw_space + space;
		}

		// A prefix longer than one character goes on its own line before the start tag.
		if (prefixString.length() > 1) {
			prefixString = prefixString + "\n";
		}

		if (parent == null) {
			// 从根节点起
			childText = prefixString + "<" + name;
		}
		else {
			// 不从根节点起
			childText = prefixString + space + "<" + name;
		}

		childText = childText + attributesString(); // 属性文本

		// With blank text, no children and blank bodyText, the node is written self-closing, e.g.
		// <a x="1" />. Otherwise it is written as <a x="1" >text...</a>.
		if ((text.trim().equals(""))
				&& (children.size() <= 0)
				&& ((bodyText == null) || bodyText.trim().equals(""))) {
			childText = childText + " />";
		}
		else {
			childText = childText + " >";
			childText = childText + text;

			// Removes one trailing newline from the bodyText field itself, so formatting changes
			// the stored value.
			if (bodyText.endsWith("\n")) {
				bodyText = bodyText.substring(0, bodyText.length() - 1);
			}

			childText = childText + bodyText;

			for (i = 0; i < childOrder.size(); i++) {
				child = childAt(i);
				childText = childText + child.formatNode(raw_space);
			}

			// A node with content but no children closes right after its body. With children, the
			// closing tag is written below after the indentation.
			if (childOrder.size() == 0) {
				childText = childText + "</" + name + ">";
			}
		}

		if (childOrder.size() > 0) {
			childText = childText + space + "</" + name + ">";
		}

        // 添加每个节点后对应的内容
        if ((this.trailingText != null) && !this.trailingText.equals("")) {
            // Trailing text follows on a new line after the closing tag.
            childText = childText + "\n" + this.trailingText;
        }

		return childText;
	}

	/**
	 * 属性字符串来组串好形式
	 *
	 * @return 属性组串的情况
	 */
	private String attributesString() {
		String tagAttrs = "";
		// 把属性的内容组串成
		// name1="value1"   name2="value2"
		// 这样的格式
		int i;
		String attrName, attrValue;

		for (i = 0; i < attributeNames.size(); i++) {
			// 获取属性名
			attrName = getAttributeNameAt(i);
			// 获取属性值
			attrValue = getAttributeValueAt(i);
			// Values are written as stored between double quotes, and each pair is preceded by a
			// space.
			tagAttrs += (" " + attrName + "=" + "\"" + attrValue + "\"");
		}

		return tagAttrs;
	}

	/**
	 * 清除结点
	 */
	public final void clear() {
		clearRecursive(true);
	}

	/**
	 * 内部使用的结点清除方法
	 *
	 * @param isRootCall 未使用
	 */
	private void clearRecursive(boolean isRootCall) {
		this.attributes.clear();
		this.attributeNames.clear();

		// 清除子结点
		int i = 0;
		// Children are copied to a list first because each child's clearRecursive removes it from
		// this node's childOrder, which would shift indexes during the loop.
		ArrayList tempList = new ArrayList();

		for (i = 0; i < this.childOrder.size(); i++) {
			tempList.add(this.childAt(i));
		}

		for (i = 0; i < tempList.size(); i++) {
			((XmlElement) tempList.get(i)).clearRecursive(true);
		}

		tempList.clear();

		// Finally detaches this node from its own parent; text, bodyText and trailingText are left
		// as they are.
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	/**
	 * 设置属性内容
	 *
	 * @param key   指定的属性名
	 * @param value 指定的属性值
	 */
	public final void setAttribute(String key, String value) {
		this.putAttribute(key, value);
	}

	/**
	 * 返回属性的个数
	 *
	 * @return 属性个数
	 */
	public final int attributeCount() {
		return this.attributeNames.size();
	}

	/**
	 * 返回指定索引的属性值
	 *
	 * @param index 指定的索引
	 * @return 属性值
	 */
	public final String getAttributeValue(int index) {
		return getAttributeValueAt(index);
	}

	/**
	 * 返回指定索引的属性名
	 *
	 * @param index 指定的索引
	 * @return 属性名
	 */
	public final String getAttributeName(int index) {
		return this.getAttributeNameAt(index);
	}

	/**
	 * 返回结点名
	 *
	 * @return 结点名
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * 设置结点名
	 *
	 * @param name_ 结点名
	 */
	public final void setName(String name_) {
		int oldNodeIndex = -1;
		XmlElement parentNode;

		// Null or blank names are ignored and the node keeps its name.
		if ((name_ == null) || name_.trim().equals("")) {
			return;
		}

		// The node is removed and reinserted under the new name at its old index, so it keeps its
		// place. If a sibling already has the new name, insertChild replaces that sibling in its
		// slot instead. The name field changes only afterwards because removeChild finds the node
		// by its current name.
		if ((parentNode = this.parent) != null) {
			// 先要保存旧结点在父结点内的顺序
			oldNodeIndex = parentNode.childOrder.indexOf(this.name);
			// 后把结点从顺序中解除
			parentNode.removeChild(this);
			// 以原来的顺序添加结点
			parentNode.insertChild(oldNodeIndex, name_.trim(), this);
		}

		// 结点改名
		this.name = name_.trim();
	}

	/**
	 * 输出当前节点和所有子节点的XML结构
	 *
	 * @return 当前节点的XML内容
	 */
	public final String toXml() {
		return this.formatNode(null);
	}

	/**
	 * 输出当前节点和所有子节点的XML结构
	 *
	 * @return 字符串表示信息
	 */
	public final String toString() {
		return this.formatNode(null);
	}

	/**
	 * 返回父节点
	 *
	 * @return 父节点
	 */
	public final XmlNode getParent() {
		return this.parent;
	}
}
