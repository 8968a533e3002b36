/*
 * Wraps one AES cipher in CBC mode with PKCS5 padding, keyed by the static key and IV fields.
 * Encrypt and Decrypt each re-initialise the shared cipher for their direction before processing
 * the given slice, and return null instead of throwing when anything fails.
 */
package kr.co.prilevio.TRPushLib.core;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEnc
{
	static final byte[] m_pKey = {};
	static final byte[] m_pIV = {};

	private Cipher m_pCipher;
	private SecretKeySpec m_pKeySpec;
	private IvParameterSpec m_pIVParam;

	public AESEnc()
	{
		try
		{
			// If this transform cannot be created, the exception is swallowed and m_pCipher stays
			// null, so every later Encrypt or Decrypt call falls into its catch and returns null.
			m_pCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}catch(Exception e){
		}
		m_pKeySpec = new SecretKeySpec(m_pKey, "AES");
		m_pIVParam = new IvParameterSpec(m_pIV);
	}

	public byte[] Encrypt(byte[] pData, int iPos, int iLen)
	{
		try
		{
			m_pCipher.init(Cipher.ENCRYPT_MODE, m_pKeySpec, m_pIVParam);
			return m_pCipher.doFinal(pData, iPos, iLen);
		}catch(Exception e){
			return null;
		}
	}

	public byte[] Decrypt(byte[] pData, int iPos, int iLen)
	{
		try
		{
			m_pCipher.init(Cipher.DECRYPT_MODE, m_pKeySpec, m_pIVParam);
			return m_pCipher.doFinal(pData, iPos, iLen);
		}catch(Exception e){
			return null;
		}
	}
}
