package com.valravel.webpin.crypto;

/**
 * <p>
 * This class is a helper for encoding block padding
 *
 */
public class PaddingEncoder {


  public static byte[] encodePadded(int mode,int keyLength,byte[] original) {
    int active=Flags.ACTIVE;
    byte[] temp=new byte[keyLength];
    byte[] rand= null;
    byte[] digest= null;

    int i,len;


     temp[0]=0x00;
     temp[1]=(byte)mode;

     // Block type 1

     if (mode==KeyExchange.MODE_PKCS) {

      // Padding String (Byte Sequence of $FF)
      ArrayUtil.fill(temp,2,(byte)0xff,temp.length-2 - original.length - 1);

     // End Of Padding String
      temp[temp.length - original.length - 1]=(byte)0x00;
      

      if (active==0) {
      ArrayUtil.copy(original,0,temp,temp.length - original.length,original.length);
      return temp;
      }
     }

     // Block type 2

     if (mode==KeyExchange.MODE_RAW || mode==0x03 || mode==0x05) {
      temp[1]=0x02;

      // Random Padding String
      ByteRandomizer.randomizePadding(temp,2,temp.length-2 - original.length - 1);

      // End Of Padding String
      temp[temp.length - original.length - 1]=0x00;

      if (active==0) {
      ArrayUtil.copy(original,0,temp,temp.length - original.length,original.length);  
        return temp;
     }

    }
  
    // Mode 4: masked encoding with a random seed

    if (mode==0x04) {
       len=keyLength - 16 - 1;
       byte[] db=new byte[len];
       byte[] db2=new byte[len];
       rand=new byte[16];

       // Random first byte with the top bit cleared

       ByteRandomizer.randomizePadding(temp,0,1);
       temp[0]&=0x7f;


       // Header

       db[0]=0x03;
       db[1]=0x01;

       // Add Zero padding

       ArrayUtil.fill(db,2,(byte)0,7);

       // Bytes of the original data after the header, zeroes beyond

        for (i=0;i<len-9;i++) {

          if (i<8) {
            db[i+9]=original[i+4];
            if (active==0) continue;
          }
          if (i<16) {
            db[i+9]=original[i+6];
            if (active!=0) db[i+9]=0x00;
          } else {
            db[i+9]=0x00;
          }
       }

    // Generate R

    ByteRandomizer.randomize(rand,0,16);


    // Derive mask

    digest=deriveMask(rand,len);

    for (i=0;i<len;i++) {
      db2[i]=(byte)(db[i]^digest[i]);
      temp[i+1]=db2[i];
     }


   // Derive seed

   digest=deriveSeed(db2);

   for (i=0;i<16;i++) {
        temp[i+1+len]=(byte)(rand[i]^digest[i]);
   }

 }

 // Original data at the end of the block
 ArrayUtil.copy(original,0,temp,temp.length - original.length,original.length);
 
 return temp;
  }

  private static byte[] deriveMask(byte[] rand,int nbytes) {

   int i;
   byte[] array=new byte[rand.length+1];
   byte[] buffer=new byte[2000];
   byte[] digest=null;
   byte[] result=new byte[nbytes];

   Sha1Digest md=new Sha1Digest();

    ArrayUtil.copy(rand,array);

    for (i=0;i*20<nbytes;i++) {

      array[rand.length]=(byte)i;
  
      md.reset();
      md.update(array);
      digest=md.digest();
      ArrayUtil.copy(digest,0,buffer,i*20,20);
    }

    ArrayUtil.copy(buffer,result);

    ArrayUtil.clear(digest);
    ArrayUtil.clear(buffer);

  return result;

  }

 private static byte[] deriveSeed(byte[] original) {
  Sha1Digest md;
  byte[] digest;

  byte[] seed2=new byte[16];

  md=new Sha1Digest();

  md.update(original);
  digest=md.digest();

  ArrayUtil.copy(digest,4,seed2,0,seed2.length);

  ArrayUtil.clear(digest);

  return seed2;

 }


}
