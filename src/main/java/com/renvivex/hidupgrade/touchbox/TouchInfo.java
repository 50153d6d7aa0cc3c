/*
 * Plain holder for the identity values that TouchAPI reads from the controller (IDs, PVN,
 * checksum, maximum points and model text), with a toString for logging.
 */
package com.renvivex.hidupgrade.touchbox;

public class TouchInfo {
    public int m_nVID;
	public int m_nPID;
    public int m_nPVN;
    public int m_nCheckSum;
    public int m_nSVNSum;
    public int m_nMaxPointNum;
    public String m_strModel;
    public String m_strDevPath;
	@Override
	public String toString() {
		return "TouchInfo [m_nVID=" + m_nVID + ", m_nPID=" + m_nPID + ", m_nPVN=" + m_nPVN + ", m_nCheckSum="
				+ m_nCheckSum + ", m_nSVNSum=" + m_nSVNSum + ", m_nMaxPointNum=" + m_nMaxPointNum + ", m_strModel="
				+ m_strModel + ", m_strDevPath=" + m_strDevPath + "]";
	}


}
