/*
 * Holds one byte, one int and one short, each starting at zero, with a getter and setter for each;
 * logLevelResult receives an instance, and as the class is abstract, a subclass supplies the
 * concrete type.
 */
package com.lanvolor.engine;

public abstract class PrimitiveHolder {

    private byte byteValue = 0;

    private int intValue = 0;

    private short shortValue = 0;
	
	public byte getByte() {
        return byteValue;
    }

    public void setByte(byte value) {
        this.byteValue = value;
    }

    public void setInt(int value){
        intValue = value;
    }

    public void setShort(short value){
        shortValue = value;
    }

    public int getInt(){
        return intValue;
    }

    public short getShort(){
        return shortValue;
    }

}
