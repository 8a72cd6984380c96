package com.telberio.mfs.common.net.data;

/**
 * Specify a field type in the message.
 * <br/>Probably, only use java primitive type and String type and byte[] type,
 * <br/>byte[] fields will be only send or receive raw data.
 * <br/>
 * <br/>Note that if you specify the field type, it's your responsibility that the byte length is equivalent like this:
 * <br/>---------------------
 * <br/>byte:1
 * <br/>short:2
 * <br/>int:4
 * <br/>long:8
 * <br/>float:4
 * <br/>double:8
 * <br/>char:1
 * <br/>String: By default, the encoding is UTF-8. Therefore, specify the byte length corresponding to its encoding like this:
 * <br/> ASCII: how many characters * 1
 * <br/> Japanese: how many characters * 3 or using MS932(cp932),how many characters * 2
 * @property
 *  name of the message field. Getter and Setter method naming rules is just like a normal Java Bean.
 * @byteLength
 *  byte length of this field
 */
public class MsgFieldType {

	/**
	 * This must name a bean property of the MsgData subclass that has both a getter and a setter.
	 */
	private String propertyName = "";
	
	/**
	 * The number of bytes the field takes, which is also how far the offset moves past it,
	 * whatever the Java type's size.
	 */
	private int byteLength = 0;
	
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public int getByteLength() {
		return byteLength;
	}

	public void setByteLength(int byteLength) {
		this.byteLength = byteLength;
	}
	
	public MsgFieldType(){}

	public MsgFieldType(String propertyName, int byteLength) {
		this.propertyName = propertyName;
		this.byteLength = byteLength;
	}
}
