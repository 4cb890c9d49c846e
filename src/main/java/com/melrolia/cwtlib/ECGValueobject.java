package com.melrolia.cwtlib;
public class ECGValueobject {
	static ECGValueobject Sself;
	public static int count;
	public static ECGValueobject getInstance() { if (Sself == null) Sself = new ECGValueobject(); return Sself; }
	public void InputECGRawdata(int v, int i) { count++; }
	public void finish() { Sself = null; }
}
