package jaldero;

import java.math.BigInteger;
import java.security.SecureRandom;

import tool.Tool;

class RSA {

	private BigInteger n, d, e;

	public RSA() {
		setKey("8451816542643581533", "3", "5634544357777944747");
	}

	public void generateKey( int keylen) {
		SecureRandom r = new SecureRandom();
		BigInteger p = new BigInteger(keylen / 2, 100, r);
		BigInteger q = new BigInteger(keylen / 2, 100, r);
		n = p.multiply(q);
		BigInteger m = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE));
		e = new BigInteger("3");
		while (m.gcd(e).intValue() > 1)
			e = e.add(new BigInteger("2"));
		d = e.modInverse(m);
		System.out.println(n+","+e+","+d);
		System.out.println(n.toString(2));
		System.out.println(n.toString(2).length());
	}

	public BigInteger encrypt(BigInteger message) {
		return message.modPow(e, n);
	}

	public BigInteger decrypt(BigInteger message) {
		return message.modPow(d, n);
	}
	public void setKey( String n, String e, String d) {
		this.n = new BigInteger( n);
		this.e = new BigInteger( e);
		this.d = new BigInteger( d);
	}
	public static void main(String[] args) {
		RSA rsa = new RSA();
		rsa.setKey("8451816542643581533", "3", "5634544357777944747");
		byte[] bs = new byte[]{(byte) 0xc0,(byte) 0xa8,(byte) 0xc7,(byte) 0xdd};
		long l = Tool.getLong(bs, 0, 4);
		System.out.println(l);
		System.out.println(new BigInteger(String.valueOf(l)));
		BigInteger n = rsa.encrypt(new BigInteger(String.valueOf(l)));
		System.out.println("en:" + n);
		System.out.println("de:" + rsa.decrypt(n));
	}
}
