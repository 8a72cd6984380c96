/*
 * Base for fixed-layout binary messages that encode and decode themselves through JavaBean
 * reflection. A subclass returns its fields from getFieldTypes as MsgFieldType entries, each a
 * property name and a byte length, and the list order is the wire order. writeDataToBuffer reads
 * each property through its getter and writes it at a running offset. loadDataFromBuffer decodes
 * the same positions and stores the values through the setters. Numbers wider than one byte follow
 * isLittleEndian, String fields use encoding, and getMsgByteLength is the total span that both
 * methods cover.
 */
package com.telberio.mfs.common.net.data;

import com.telberio.mfs.common.util.ByteArrayUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class MsgData {
	
	/**
	 * Both the sender and the receiver must use the same encoding, or the String fields decode
	 * differently.
	 */
	protected String encoding = "UTF-8";
	
	/**
	 * Only short, int, long, float and double depend on this flag; byte, char, String and byte[]
	 * fields are copied the same way either way.
	 */
	protected boolean isLittleEndian = true;

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Sets the encoding used for String fields by loadDataFromBuffer and writeDataToBuffer.
	 * Change the default carefully!
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public boolean isLittleEndian() {
		return isLittleEndian;
	}

	public void setLittleEndian(boolean isLittleEndian) {
		this.isLittleEndian = isLittleEndian;
	}

	/**
	 * You should specify the message field type here as same as each field declaration.
	 */
	protected abstract List<MsgFieldType> getFieldTypes();
	
	/**
	 * Sums the declared lengths, not the sizes of the actual values. For example, int 4 plus short
	 * 2 plus a String of 10 gives 16, so the buffer needs offset + 16 bytes.
	 */
	public int getMsgByteLength(){
		int byteLen = 0;
		List<MsgFieldType> fieldTypeList = this.getFieldTypes();
		for(int i = 0; i < fieldTypeList.size(); i++){
			byteLen = byteLen + fieldTypeList.get(i).getByteLength();
		}
		return byteLen;
	}

	/**
	 * Write all the message field value to data buffer.
	 */
	public void writeDataToBuffer(byte[] dataBuffer, int offset) throws IntrospectionException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException{
		
		// getFieldTypes is called once per call, and the order of its list fixes the byte layout.
		List<MsgFieldType> fieldTypes = this.getFieldTypes();
		int index = offset;
		String propertyName = "";
		int propertyByteLen = 0;
		Class<?> propertyType = null;
		PropertyDescriptor propDesc = null;
		Object val = null;
		
		for(int i = 0; i < fieldTypes.size(); i++){
			propertyName = fieldTypes.get(i).getPropertyName();
			propertyByteLen = fieldTypes.get(i).getByteLength();
			// PropertyDescriptor needs a getter and a setter named by bean rules for propertyName,
			// or it throws IntrospectionException.
			propDesc = new PropertyDescriptor(propertyName, this.getClass());
			propertyType = propDesc.getPropertyType();
			val = propDesc.getReadMethod().invoke(this);
			
			// Types are matched against primitive class names, so a field declared as a wrapper
			// such as Integer falls through to the RuntimeException.
			if(propertyType.getName().equals(byte.class.getName()))
			{
				dataBuffer[index] = (byte)val;
			} 
			else if(propertyType.getName().equals(short.class.getName()))
			{
				if(this.isLittleEndian){
					ByteArrayUtil.setValueToByteArrayLittleEndian((short)val, dataBuffer, index);
				} else {
					ByteArrayUtil.setValueToByteArrayBigEndian((short)val, dataBuffer, index);
				}
			}
			else if(propertyType.getName().equals(int.class.getName()))
			{
				if(this.isLittleEndian){
					ByteArrayUtil.setValueToByteArrayLittleEndian((int)val, dataBuffer, index);
				} else {
					ByteArrayUtil.setValueToByteArrayBigEndian((int)val, dataBuffer, index);
				}
			}
			else if(propertyType.getName().equals(long.class.getName()))
			{
				if(this.isLittleEndian){
					ByteArrayUtil.setValueToByteArrayLittleEndian((long)val, dataBuffer, index);
				} else {
					ByteArrayUtil.setValueToByteArrayBigEndian((long)val, dataBuffer, index);
				}
			} 
			else if(propertyType.getName().equals(float.class.getName()))
			{
				if(this.isLittleEndian){
					ByteArrayUtil.setValueToByteArrayLittleEndian(Float.floatToRawIntBits((float)val), dataBuffer, index);
				} else {
					ByteArrayUtil.setValueToByteArrayBigEndian(Float.floatToRawIntBits((float)val), dataBuffer, index);
				}
			}
			else if(propertyType.getName().equals(double.class.getName()))
			{
				if(this.isLittleEndian){
					ByteArrayUtil.setValueToByteArrayLittleEndian(Double.doubleToRawLongBits((double)val), dataBuffer, index);
				} else {
					ByteArrayUtil.setValueToByteArrayBigEndian(Double.doubleToRawLongBits((double)val), dataBuffer, index);
				}
			}
			else if(propertyType.getName().equals(char.class.getName()))
			{
				// Only the low 8 bits of the char are written, so 'A' (0x41) becomes 0x41 and the
				// high byte of any char above 0xFF is lost.
				dataBuffer[index] = (byte)(char)val;
			}
			else if(propertyType.getName().equals(String.class.getName())){
				ByteArrayUtil.setStringToByteArray((String)val, this.encoding, propertyByteLen, dataBuffer, index);
			} 
			else if(propertyType.isArray() && propertyType.getComponentType().getName().equals(byte.class.getName())){
				// Copies propertyByteLen bytes from index 0 of the field's array, so that array
				// must be at least this long.
				ByteArrayUtil.copyByteArray((byte[])val, 0, dataBuffer, index, propertyByteLen);
			} 
			else {
				throw new RuntimeException("Msg Data only support these field type:"
						+ " byte, short, int, long, float, double, char, String, byte[]");
			}
			
			// The offset moves by the declared length, not by the bytes actually written. An int
			// declared with length 2 at offset 0 fills bytes 0–3, but the next field starts at 2
			// and overwrites part of it.
			index = index + propertyByteLen;
		}		
	}
	
	/**
	 * Read message from data buffer(decode) and load it to all the field values
	 */
	public void loadDataFromBuffer(byte[] dataBuffer, int offset) throws IntrospectionException, IllegalAccessException, InvocationTargetException, UnsupportedEncodingException{
		// Walks the same layout as writeDataToBuffer, so writing and then loading with the same
		// encoding and endianness gives the same values back.
		List<MsgFieldType> fieldTypes = this.getFieldTypes();
		int index = offset;
		String propertyName = "";
		int propertyByteLen = 0;
		Class<?> propertyType = null;
		PropertyDescriptor propDesc = null;
		Object val = null;
		
		for(int i = 0; i < fieldTypes.size(); i++){
			propertyName = fieldTypes.get(i).getPropertyName();
			propertyByteLen = fieldTypes.get(i).getByteLength();
			propDesc = new PropertyDescriptor(propertyName, this.getClass());
			propertyType = propDesc.getPropertyType();
			
			if(propertyType.getName().equals(byte.class.getName()))
			{
				// The byte read here is autoboxed to Byte before it is passed to the setter.
				propDesc.getWriteMethod().invoke(this, dataBuffer[index]);
			} 
			else if(propertyType.getName().equals(short.class.getName()))
			{
				if(this.isLittleEndian){
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getShortValueFromByteArrayLittleEndian(dataBuffer, index));
				} else {
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getShortValueFromByteArrayBigEndian(dataBuffer, index));
				}
			}
			else if(propertyType.getName().equals(int.class.getName()))
			{
				if(this.isLittleEndian){
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getIntValueFromByteArrayLittleEndian(dataBuffer, index));
				} else {
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getIntValueFromByteArrayBigEndian(dataBuffer, index));
				}
			}
			else if(propertyType.getName().equals(long.class.getName()))
			{
				if(this.isLittleEndian){
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getLongValueFromByteArrayLittleEndian(dataBuffer, index));
				} else {
					propDesc.getWriteMethod().invoke(this, 
							ByteArrayUtil.getLongValueFromByteArrayBigEndian(dataBuffer, index));
				}
			} 
			else if(propertyType.getName().equals(float.class.getName()))
			{
				if(this.isLittleEndian){
					propDesc.getWriteMethod().invoke(this, 
							Float.intBitsToFloat(ByteArrayUtil.getIntValueFromByteArrayLittleEndian(dataBuffer, index)));
				} else {
					propDesc.getWriteMethod().invoke(this, 
							Float.intBitsToFloat(ByteArrayUtil.getIntValueFromByteArrayBigEndian(dataBuffer, index)));
				}
			}
			else if(propertyType.getName().equals(double.class.getName()))
			{
				if(this.isLittleEndian){
					propDesc.getWriteMethod().invoke(this, 
							Double.longBitsToDouble(ByteArrayUtil.getLongValueFromByteArrayLittleEndian(dataBuffer, index)));
				} else {
					propDesc.getWriteMethod().invoke(this, 
							Double.longBitsToDouble(ByteArrayUtil.getLongValueFromByteArrayBigEndian(dataBuffer, index)));
				}
			}
			else if(propertyType.getName().equals(char.class.getName()))
			{
				// Casting a signed byte to char sign-extends it, so bytes 0x80–0xFF become chars
				// 0xFF80–0xFFFF.
				propDesc.getWriteMethod().invoke(this, (char)dataBuffer[index]);
			}
			else if(propertyType.getName().equals(String.class.getName())){
				
				propDesc.getWriteMethod().invoke(this, 
						ByteArrayUtil.getStringFromByteArray(this.encoding, propertyByteLen, dataBuffer, index));
			}
			else if(propertyType.isArray() && propertyType.getComponentType().getName().equals(byte.class.getName())){
				
				// No setter is called for byte[] fields: the array the getter returns is filled in
				// place, so it must already hold at least propertyByteLen bytes.
				val = propDesc.getReadMethod().invoke(this);
				
				ByteArrayUtil.copyByteArray(dataBuffer, index, (byte[])val, 0, propertyByteLen);
			} 
			else {
				throw new RuntimeException("Msg Data only support these field type:"
						+ " byte, short, int, long, float, double, char, String, byte[]");
			}
			
			index = index + propertyByteLen;
		}	
	}
}
