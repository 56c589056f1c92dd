package za.co.tellalix.bacs.net.hw.udp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    public static int KEY_SIZE = 16;
    private SecretKeySpec keySpecHdr;
    private SecretKeySpec keySpecData;
    private Cipher enCodeHdr;
    private Cipher enCodeData;
    private Cipher deCodeHdr;
    private Cipher deCodeData;

    public Crypt()
    {
        try
        {
            deCodeHdr = Cipher.getInstance("AES/ECB/NoPadding");
            enCodeHdr = Cipher.getInstance("AES/ECB/NoPadding");
            deCodeData = Cipher.getInstance("AES/ECB/NoPadding");
            enCodeData = Cipher.getInstance("AES/ECB/NoPadding");
            // placeholder: fill in the header key bytes
            byte[] key =new byte[KEY_SIZE];
            keySpecHdr = new SecretKeySpec(key, "AES");
            keySpecData = null;

            deCodeHdr.init(Cipher.DECRYPT_MODE, keySpecHdr);
            enCodeHdr.init(Cipher.ENCRYPT_MODE, keySpecHdr);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
    }

    public byte[] deCryptHdr(byte[] inputdata)
    {
        try
        {
            byte[] result = deCodeHdr.doFinal(inputdata);
            return result;
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public byte[] enCryptHdr(byte[] inputdata)
    {
        try
        {
            byte[] result =  enCodeHdr.doFinal(inputdata);
            return result;
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public byte[] deCryptData(byte[] inputdata)
    {
        try
        {
            byte[] result =deCodeData.doFinal(inputdata);
            return result;
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public byte[] enCryptData(byte[] inputdata)
    {
        try
        {
            byte[] result = enCodeData.doFinal(inputdata);
            return result;
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public void setKeySpecData(byte[] dataBuffer)
    {
        System.arraycopy(dataBuffer, 3, dataBuffer, 0, 29);

        // the data key is assembled from scattered bytes of the buffer
        byte[] keyByte =new byte[KEY_SIZE];

        int nIdx = 0;
        keyByte[nIdx++] = dataBuffer[0];
        keyByte[nIdx++] = dataBuffer[23];
        keyByte[nIdx++] = dataBuffer[1];
        keyByte[nIdx++] = dataBuffer[24];
        keyByte[nIdx++] = dataBuffer[2];
        keyByte[nIdx++] = dataBuffer[26];
        keyByte[nIdx++] = dataBuffer[3];
        keyByte[nIdx++] = dataBuffer[27];
        keyByte[nIdx++] = dataBuffer[4];
        keyByte[nIdx++] = dataBuffer[19];
        keyByte[nIdx++] = dataBuffer[(10 + dataBuffer[6] - '0')];
        keyByte[nIdx++] = dataBuffer[(10 + dataBuffer[7] - '0')];
        keyByte[nIdx++] = dataBuffer[(19 + dataBuffer[5] - '0')];
        keyByte[nIdx++] = dataBuffer[17];
        keyByte[nIdx++] = dataBuffer[28];

        keySpecData = new SecretKeySpec(keyByte, "AES");
        try
        {
            deCodeData.init(Cipher.DECRYPT_MODE, keySpecData);
            enCodeData.init(Cipher.ENCRYPT_MODE, keySpecData);
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isCryptDataReady()
    {
        return (keySpecData != null);
    }

	public int getBlockSize() {
		return enCodeHdr.getBlockSize();
	}
}
