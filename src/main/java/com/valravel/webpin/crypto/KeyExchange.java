package com.valravel.webpin.crypto;

import java.math.BigInteger;

/**
 * <p>
 * This class computes cipher key derivation
 *
 */
public class KeyExchange {
  private static byte[] salt;


/**
 * Generates a new session cipher key, repeating while the key is weak
 */

public void resetKey() {
 boolean repeat=true;

 while (repeat) {
     ByteRandomizer.randomize(sessionKey);
     DesCipher.setParity(sessionKey);
     repeat=DesCipher.isWeakKey(sessionKey);
 }
 
}

/**
 * Encrypts text to hexadecimal
 * 
 * @param input text to be encrypted
 * 
 * @return encrypted hex value of the input
 */
public String encryptHex(byte[] input) throws WPException {
 return PinCipher.bytesToHex(encrypt(input)).toUpperCase();
}


/**
 * Encrypt input using instance's cipher key
 * 
 * @param input to be encrypted
 * 
 * @return the encrypted input
 */
public byte[] encrypt(byte[] input) throws WPException {
  if (sessionKey==null) {
     throw new WPException(22,messages[1]);
  }
  return computeMac(sessionKey,salt,pad(input));
  
}

/**
 * @return the padded session key encrypted with the public parameters, in hex
 */
public String computeExchange() throws WPException {
 return modPowHex(modulus,exponent,KeyExchange.MODE_RAW,sessionKey,salt);
}

/**
 * 
 * @param modulus public modulus
 * @param exponent public exponent
 * @param padMode used padding mode: KeyExchange.MODE_ZERO, KeyExchange.MODE_PKCS, KeyExchange.MODE_RAW
 * @param key session key to be encrypted
 * @param salt salt placed after the key
 * 
 * @return the encrypted block in hex
 */
public static String modPowHex(BigInteger modulus,BigInteger exponent,int padMode,byte[] key,byte[] salt)
    throws WPException {
	if (modulus==null || exponent==null) {
    throw new WPException(30,messages[0]);
  }


  BigInteger param;

  int len=(modulus.bitLength()+1)/8;
  byte[] temp=new byte[4+key.length+1+1+8];  // 4 is header rhs, 1 = key len, 1 is len

  temp[0]=0x30;       // ASN.1 packaging id
  temp[1]=(byte)(temp.length-0x02); // length of packaging
  temp[2]=0x04;   // id for ASN.1 octet string
  temp[3]=(byte)key.length;

  ArrayUtil.copy(key,0,temp,4,key.length);  // first number

  temp[key.length+4]=0x04;   // id for ASN.1 octet string
  temp[key.length+5]=(byte)salt.length; 
  
  ArrayUtil.copy(salt,0,temp,key.length+6,salt.length);  // second number

  byte[] temp2=PaddingEncoder.encodePadded(padMode,len,temp);
  param=new BigInteger(temp2);

  ArrayUtil.clear(temp2);
  ArrayUtil.clear(temp);

  String result=param.modPow(exponent,modulus).abs().toString(16).toUpperCase();

  while (result.length()<len*2) {
    result="0"+result;
  }

  return result;

}


/**
 * Public modulus
 */
protected BigInteger modulus=null;


/**
 * Public exponent
 */
protected BigInteger exponent=null;


/**
 * Session key
 */
protected byte[] sessionKey=new byte[16];

/*
 *  Padding mode: pad key segments with zeroes
 */

public static final int MODE_ZERO=0;


/**
 *  PKCS padding mode for key exchange
 */
public static final int MODE_PKCS =1;


/**
 *  Random padding mode for key exchange
 */

public static final int MODE_RAW=2;


/**
 * Sets public parameters
 * 
 * @param modulus
 * @param exponent
 */
public void setParameters(BigInteger modulus,BigInteger exponent) {
  this.modulus=modulus;
  this.exponent=exponent;
}

/**
 * Sets public parameters
 * 
 * @param modulus as a hexadecimal constant
 * @param exponent as a hexadecimal constant
 */
public void setParametersHex(String modulus,String exponent) {
 this.modulus=new BigInteger(modulus,16);
 this.exponent=new BigInteger(exponent,16);
}

/**
 * Gets public parameters
 * 
 * @return array of BigInteger values with modulus and exponent
 */

public BigInteger[] getParameters() throws WPException {
 if (modulus==null || exponent==null) {
     throw new WPException(30,messages[0]);
  }
  BigInteger[] result={modulus,exponent};
  return result;
}

/**
 * @return the block length of the current key in bytes
 */
public int getKeyLength() throws WPException {
  if (modulus==null) {
    throw new WPException(30,messages[0]);
  }
  return (modulus.bitLength()+1)/8;
}


/**
 * Passes the bytes of the string to the randomizer
 * 
 * @param string
 */
public void clearString(String string) {
  byte[] temp=string.getBytes();
  ByteRandomizer.addSeed(temp);
}

/**
 * Pads the data to a multiple of 8 bytes with zeroes
 * 
 * @param data data to be padded
 * 
 * @return padded data
 */
protected byte[] pad(byte[] data) {
  return padBlock(data,0);
}

/**
 * Pads block of data
 * 
 * @param data data to be padded
 * @param padMode padding method
 * 
 * @return data padded
 */
protected byte[] padBlock(byte[] data,int padMode) {
  byte[] pad;
  int len;
  int active=Flags.ACTIVE;

  if ((data.length & 0x07)==0) return data;

  len=8-(data.length & 0x07);

  pad=new byte[data.length+len];

  ArrayUtil.copy(data,0,pad,0,data.length);

  // Padding with the pad length, or with zeroes

  if (padMode==MODE_PKCS) {
    ArrayUtil.fill(pad,data.length,(byte)len,len);
    if (active==0) return pad;
  }

  if (padMode==MODE_ZERO) {
    ArrayUtil.fill(pad,data.length,(byte)0,len);
    if (active==0) return pad;
  }

  // Random Padding

  ByteRandomizer.randomize(pad,data.length,len);

  return pad;
}


@Override
protected void finalize() {
    clearKey();
  try {
    super.finalize();
  } catch (Throwable ignored) {
  }
}

/**
 * Explicitly clears the key
 */
public void clearKey() {
  if (sessionKey!=null) {
    ArrayUtil.clear(sessionKey);
  }

}


/**
 * Computes MAC using cipher key, iv key, and data
 * 
 * @param key cipher key
 * @param iv initial vector
 * @param data data padded to a multiple of 8 bytes
 * 
 * @return the first 4 bytes of the last encrypted block
 */
private byte[] computeMac(byte[] key,byte[] iv,byte[] data) {
  int i;

  RetailMacCipher k1=new RetailMacCipher(key);

  CbcCipher des1=new CbcCipher(k1);

  byte[] temp=new byte[8];

  des1.setIV(iv);

  int lastKeyOffset=data.length-8;

  for (i=0; i<data.length; i+=8) {
    if (i==lastKeyOffset) {
      k1.setFinal(true);
    }
    des1.encryptBlock(data,i,temp,0);
  }

    byte[] result=new byte[4];
    ArrayUtil.copy(temp,0,result,0,result.length);

  k1.clear();
  des1.clear();

  ArrayUtil.clear(temp);

  return result;

}


/**
 * Messages
 */

private static final String [] messages;

static {
  int N=2;
  int M=0;
  int i=-1;
  String[] temp=new String[N];


String keys="\025G^?HCZ+I\014\014vg\016>Z\015Mzp\037{[\033\0315\016\025G^\036~q\0112G\020Mpg\003";


  int len=keys.length();
  int stride=26;


  // Each entry is preceded by its length character and XOR-masked with a 7-byte key
  while (true)
  {
    i++;
    char[] keyChars=keys.substring(i,i+stride).toCharArray();

    int j=0;
    do {
      int value;

      switch (j%7) {
        case 0: value=0x5b; break;
        case 1: value=0x28; break;
        case 2: value=0x7e; break;
        case 3: value=0x6d; break;
        case 4: value=0x1b; break;
        case 5: value=0x02; break;
        default:value=0x7a;
      }

      keyChars[j]=(char)(keyChars[j]^value);
      j++;
    } while (j<keyChars.length);

    String temp2=new String(keyChars).intern();
    temp[M]=temp2;
    M++;

    i+=stride;
    if (i>=len) break;
    stride=keys.charAt(i);

  }

  messages=temp;

  salt=new byte[8];

}



}
