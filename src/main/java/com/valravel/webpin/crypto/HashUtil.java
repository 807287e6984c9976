/*
 * Hashes input with a message digest algorithm whose name comes from a static table and returns
 * the digest as uppercase hex, two digits per byte. Hex-string inputs are decoded to bytes by
 * PinCipher first. The table is filled once at class load by unmasking entries from an embedded
 * string. digestAltHex uses entry 1 and the other methods use entry 0. Any failure, including an
 * unknown algorithm name, is rethrown as IllegalArgumentException.
 */
package com.valravel.webpin.crypto;

import java.security.MessageDigest;

/**
 * <p>
 * This class offers tools for converting and digesting byte arrays
 *
 */
public class HashUtil {


  public static String digestAltHex(String hex) {
  StringBuffer buf=new StringBuffer();
  try {
       MessageDigest md=MessageDigest.getInstance(messages[1]);
       md.update(PinCipher.hexToBytes(hex));
       byte[] digest=md.digest();

    for (int i=0; i<digest.length; i++) {
     // The 0x00ff mask maps the signed byte to 0..255, so byte -1 becomes "ff" rather than
     // "ffffffff"; a value such as 0x0a gives "a", which the next line pads to "0a".
     String hexa=Integer.toHexString(0x00ff&digest[i]);
     if (hexa.length()==1) buf.append('0');
      buf.append(hexa);
   }
  } catch (Exception e) { throw new IllegalArgumentException(e); }

 return buf.toString().toUpperCase();

  }


  public static String digestHex(String hex) {
  StringBuffer buf=new StringBuffer();
  try {
       MessageDigest md=MessageDigest.getInstance(messages[0]);
       md.update(PinCipher.hexToBytes(hex));
       byte[] digest=md.digest();

    for (int i=0; i<digest.length; i++) {
     String hexa=Integer.toHexString(0x00ff&digest[i]);
     if (hexa.length()==1) buf.append('0');
      buf.append(hexa);
   }
  } catch (Exception e) { throw new IllegalArgumentException(e); }

 return buf.toString().toUpperCase();

  }

  public static String digestTransformedHex(String hex) {
  StringBuffer buf=new StringBuffer();
  try {
      // The input is rewritten by PinCipher.toHexChars before being decoded and hashed.
      hex=PinCipher.toHexChars(hex);
      MessageDigest md=MessageDigest.getInstance(messages[0]);
      md.update(PinCipher.hexToBytes(hex));
      byte[] digest=md.digest();

    for (int i=0; i<digest.length; i++) {
     String hexa=Integer.toHexString(0x00ff&digest[i]);
     if (hexa.length()==1) buf.append('0');
      buf.append(hexa);
   }
  } catch (Exception e) { throw new IllegalArgumentException(e); }

 return buf.toString().toUpperCase();

  }


 public static String digestBytesHex(byte[] digestBytes) {
  StringBuffer buf=new StringBuffer();
  try {
      MessageDigest md=MessageDigest.getInstance(messages[0]);
      md.update(digestBytes);
      byte[] digest=md.digest();

   for (int i=0; i<digest.length; i++) {
     String hex=Integer.toHexString(0x00ff&digest[i]);
     if (hex.length()==1) buf.append('0');
      buf.append(hex);
   }
  } catch (Exception e) { throw new IllegalArgumentException(e); }
 return buf.toString().toUpperCase();
  }

  /**
   * The messages
   */
  private static final String[] messages;



static {
int N=2;
int M=0;
// i starts at -1 so that the first increment selects index 0.
int i=-1;
String[] temp=new String[N];


String keys="]U&KT+9\005]U&KW";


int len=keys.length();
int stride=7;

  // Each entry is preceded by its length character and XOR-masked with a 7-byte key
  while (true)
  {
    i++;
    // The first pass reads chars 0..6 with the initial stride; i then lands on index 7, whose char
    // gives the next entry's length.
    char[] keyChars=keys.substring(i,i+stride).toCharArray();

    int j=0;
    do {
      int value;

      switch (j%7) {
        case 0: value=0x0e; break;
        case 1: value=0x1d; break;
        case 2: value=0x67; break;
        case 3: value=0x66; break;
        case 4: value=0x66; break;
        case 5: value=0x1e; break;
        default:value=0x0f;
      }

      // Each char is XORed with a seven-value key cycle restarting per entry.
      keyChars[j]=(char)(keyChars[j]^value);
      j++;
    } while (j<keyChars.length);

    String temp2=new String(keyChars).intern();
    temp[M]=temp2;
    M++;

    i+=stride;
    // The loop ends once the index passes the string's end; temp holds N entries.
    if (i>=len) break;
    stride=keys.charAt(i);

  }

  messages=temp;
}

}
