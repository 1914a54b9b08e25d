/*
 * Reads a whole byte stream into one array. Chunks of up to 10KB are copied into a store that
 * grows by a step, the step doubles after each growth up to 500KB, and the array is finally cut to
 * exactly the bytes read. Reading stops at the first read that returns 0 or less, or at any
 * exception, and keeps what has already arrived.
 */
package app.xml;

import java.io.InputStream;

/**
 * 自动根据字节输入流的容量扩容的字节数组
 */
public final class GrowableByteBuffer {
	/**
	 * 内维护一个字节数组
	 */
	private byte[] data = null;

	/**
	 * 维护字节数组的当前扩容步长
	 */
	private int capacity = 10 * 1024;
	/**
	 * 内部变量，使用从字节输入流中读取到的字节数
	 */
	private int count = 0;

	/**
	 * 构造函数
	 */
	public GrowableByteBuffer() {
		// 最初分配10KB的空间
		data = new byte[capacity];
	}

	/**
	 * 构造函数
	 * 
	 * @param initialCapacity
	 *            初始容量，不大于0时使用缺省的10KB
	 */
	private GrowableByteBuffer(int initialCapacity) {
		if (initialCapacity > 0) {
			this.capacity = initialCapacity;
		}

		data = new byte[capacity];
	}

	/**
	 * 从输入流中读取一定数量的字节并存放到data中
	 * 
	 * @param is
	 *            指定的字节输入流
	 * @param clearOld
	 *            未使用
	 */
	public GrowableByteBuffer(InputStream is, int clearOld) {
		this(10 * 1024);

		if (is == null) {
			return;
		}

		int n;

		// The read buffer keeps this first 10KB size, and the step never drops below 10KB, so one
		// growth always makes room for a whole chunk.
		byte[] buf = new byte[capacity];

		try {
			while ((n = is.read(buf)) > 0) {
				// 从流中读取到了数据才写到byte
				if (n > 0) {
					// 先检查是否缓存已经不够装了，不够的话需要重新分配内存
					if (this.count + n > data.length) {
						// 新分配内存时的扩容
						byte[] temp = new byte[data.length + capacity];

						// 把旧数据内容拷贝到新分配的内存中
						System.arraycopy(this.data, 0, temp, 0, data.length);

						// 令旧缓存指向新分配的内存
						data = temp;

						// Example: the array length goes 10KB, 20KB, 40KB and on to 320KB and
						// 640KB, then rises by 500KB each time.
						capacity *= 2;

						// 扩容步长最多为500KB
						if (capacity > 500 * 1024) {
							capacity = 500 * 1024;
						}
					}

					// 把指定数量的字节拷贝到data中
					System.arraycopy(buf, 0, this.data, this.count, n);
					this.count += n;
				}
			}
		}
		// 发生异常就停止读取，保留已读取的内容
		catch (Exception ex) {
			System.out.println("bufChar取数发生例外:" + ex.getMessage());
		}

		// 需要把数组按照实际的内容拷贝一下
		trimToCount();
	}

	/**
	 * 返回内部数组
	 * 
	 * @return 字节数组
	 */
	public final byte[] toByteArray() {
		trimToCount();
		return data;
	}

	/**
	 * 依照实际的内容大小对数据进行拷贝
	 */
	private final void trimToCount() {
		if (data.length > count) {
			// 把数据按照实际内容拷贝到新分配的内存中
			byte[] temp = new byte[count];

			// 把旧数据内容拷贝到新分配的内存中
			System.arraycopy(this.data, 0, temp, 0, count);

			// 令旧缓存指向新分配的内存
			data = temp;
		}
	}
}
