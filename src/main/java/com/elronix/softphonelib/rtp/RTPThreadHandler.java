package com.elronix.softphonelib.rtp;

import android.util.Log;

import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTPPacket;

import dialog.SoftphoneDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Random;

/**
 * This class is an internal class used to receive RTP packets
 * and transmit RTP packets.
 *
 */
public class RTPThreadHandler extends Thread {

  static final int  MAX_SEND = 176; //in bytes
  static long sequence_number;
  static long timestamp;
  static Random RandomNumGenerator;
  /**
   * nextInt()&0xFF is already 0..255, so the offset added to the start timestamp is at most 255.
   */
  public static final short RandomOffset = (short)Math.abs((RandomNumGenerator = new Random()).nextInt()&0xFF);
  public static final int RTP_PACKET_HEADER_LENGTH = 12;
  static byte PayloadType = 0;
  static byte[] VPXCC = {(byte)0x80};  //1000 0000
  static byte[] VPXCCp= {(byte)0xA0};  //1010 0000
  static byte[] M_PT = new byte[1];
  //the encrypted message buffer
  static byte[] encMsg = new byte[MAX_SEND];
  /**
   * Header plus payload is built here. This buffer and encMsg are shared by all instances.
   */
  static byte[] rtpMsg = new byte[MAX_SEND];
  DatagramSocket m_sockSend = null;
  /**
   * Internet address to send RTP messages to
   */
  InetAddress m_InetAddress;
  /**
   * Port of the peer the RTP messages are sent to
   */
  int m_dstPort;
  int m_sendPort;
  /**
   * Whether the receiver loop is running
   */
  private  boolean threadRunning = false;

  SoftphoneDialog dialog;

  /**
   * Constructor takes in the peer's address and port to send the RTP messages to, and the local
   * port to send and receive them on
   */
  RTPThreadHandler(InetAddress aDst, int aSendPort, int aDstPort, SoftphoneDialog aDialog) throws SocketException {
    m_InetAddress = aDst;
    m_dstPort = aDstPort;
    m_sendPort = aSendPort;
    dialog =  aDialog;
    Random RandomNumGenerator = new Random();
    // The starting sequence number is 0..255. sequence_number and timestamp are static, so each
    // new handler resets them for every instance.
    sequence_number  = Math.abs(RandomNumGenerator.nextInt()&0xFF);
    timestamp = Session.CurrentTime() + RandomOffset;

    Session.outprintln("RTP Session SSRC: " + Long.toHexString(Session.SSRC));
    Session.outprintln(" Starting Seq: " + sequence_number);

    //-----------------------------------
    Session.outprintln("Openning local port " + m_sendPort + " for sending RTP..");
    try {
        // The same socket sends and receives, so the peer must send to m_sendPort. Traffic class
        // 0xB8 is DSCP EF, used for voice.
        m_sockSend = new DatagramSocket(m_sendPort);
        // set for voice priority
        m_sockSend.setTrafficClass(0xB8);
    } catch (IOException e) {
      System.err.println(e);
      // Without the socket nothing can be sent or received, so the session does not start.
      if (m_sockSend == null) throw e;
    }
    Session.outprintln("Successfully openned local port " + m_sendPort);

  }

  /**
   * Send an RTP packet with the specified data and timestamp
   */
  public int SendPacket(byte [] arr, long timest, int payload) {
    M_PT[0] = 0;
    if(payload !=0)
    {
         M_PT[0] = (byte) (M_PT[0] | payload);
    }
    else{
         M_PT[0] = (byte) (M_PT[0] | Session.getPayloadType());
    }
    byte[] timestamp = PacketUtils.LongToBytes(timest, 4);
    byte[] seqnumber = PacketUtils.LongToBytes(sequence_number, 2);
    byte[] ssrc = PacketUtils.LongToBytes(Session.SSRC, 4);
    //create the msg buffer

    //version 2, no extension and no contributing sources
    if (SoftPhoneApplication.bIsEncrypt && ((RTP_PACKET_HEADER_LENGTH+arr.length)%16 != 0))
    {rtpMsg[0] = VPXCCp[0]; }//needs padding
    else
    {rtpMsg[0] = VPXCC[0]; }

    //payload type and marker bit    0,0,0,0,0,0,0,0
    rtpMsg[1] = M_PT[0];
    //copy the sequence number
    for(int i=0; i<2; i++){rtpMsg[i+2] = seqnumber[i];}
     //copy the timestamp
    for(int i=0; i<4; i++){rtpMsg[i+4] = timestamp[i];}
     //copy the ssrc
    for(int i=0; i<4; i++){rtpMsg[i+8] = ssrc[i];}
     //copy the data
    for(int i=0; i<arr.length; i++){rtpMsg[i+RTP_PACKET_HEADER_LENGTH] = arr[i];}

    int rtpMsgLength = RTP_PACKET_HEADER_LENGTH + arr.length;//message length
    DatagramPacket dp;
    if(SoftPhoneApplication.bIsEncrypt)
    {
        // Pads to a multiple of 16 for encryption. A 160-byte payload gives 172, so the padding is
        // 4 and the total is 176 (MAX_SEND). A 20-byte payload gives 32, so no padding is added.
        int padding = rtpMsgLength%16;
        if (padding != 0)
            padding = 16 - (RTP_PACKET_HEADER_LENGTH + arr.length)%16;
        rtpMsgLength = rtpMsgLength + padding;

        // Too long once padded: returns 0 without sending and without advancing the sequence
        // number.
        if(rtpMsgLength > MAX_SEND) return 0;
        //wipe the buffer
        for (int z=0;z<MAX_SEND;z++) {encMsg[z] = 0x00;}
        System.arraycopy(rtpMsg, 0, encMsg, 0, rtpMsgLength);
        // The last byte holds the pad count, which the receiver reads back to trim the padding.
        if ((padding>0)) encMsg[rtpMsgLength-1]= (byte)padding;
        //run encryption
        dialog.oboeEncrypt(encMsg,rtpMsgLength);
        sequence_number  = sequence_number + 1;
        dp = new DatagramPacket(encMsg, rtpMsgLength, m_InetAddress, m_dstPort );
    }
    else
    {
        dp = new DatagramPacket(rtpMsg, rtpMsgLength, m_InetAddress, m_dstPort);
        sequence_number  = sequence_number + 1;
    }
    try {
          if(m_sockSend !=null){
                m_sockSend.send(dp);
                // Statistics change only when the socket exists. OctetCount counts payload bytes,
                // not header or padding.
                Session.GetMySource().ActiveSender = true;
                Session.TimeOfLastRTPSent = Session.CurrentTime();
                Session.tc = Session.TimeOfLastRTPSent;
                Session.PacketCount++;
                Session.OctetCount +=arr.length;
          }
        } catch (IOException e) {
          System.err.println(e);
        }
    // Returns 1 even if the send threw.
    return 1;
  }

   public void run(){

        StartRTPReceiver();

   }
   public void close(){
       if(m_sockSend !=null)
       {
           m_sockSend.close();
           m_sockSend = null;
       }
   }



  /**
   * Implements the RTP receiver
   */
  public void StartRTPReceiver() {
    Session.outprintln("RTP Thread started ");
    Session.outprintln("RTP Group: " + m_InetAddress + "/" + m_dstPort);
    if(SoftPhoneApplication.bLog) Log.e("RTP", "RTP Thread started");
     //create the packet
    byte[] rtpMessage = new byte[1024];
    DatagramPacket dp = new DatagramPacket(rtpMessage, rtpMessage.length);

    // Caches the session payload type once, when the receiver starts.
    PayloadType = Session.getPayloadType();
    threadRunning = true;
    try{
      while(true)
      {
        // close() nulls the field, so the loop stops before the next receive. A receive already
        // blocked on the closed socket throws SocketException instead.
        DatagramSocket sock = m_sockSend;
        if(sock == null) break;
        //wait for packet
        sock.receive(dp);
        int rtpMessagelength = dp.getLength();
        if(SoftPhoneApplication.bIsEncrypt)
        {
            dialog.oboeDecrypt(rtpMessage,rtpMessagelength);
            // Only a packet with the padding bit set (0xA0, as SendPacket marks it) ends in a pad
            // count; one already a multiple of 16 carries none.
            if (rtpMessagelength > 0 && (rtpMessage[0] & 0x20) != 0)
            {
                // The byte is signed, so a count of 128 or more reads as negative. The length then
                // becomes 0 and the packet is logged as bad.
                int padding = rtpMessage[rtpMessagelength-1];
                if (padding >= 0 && padding <= rtpMessagelength)
                    rtpMessagelength = (rtpMessagelength - padding);
                else
                    rtpMessagelength = 0;
            }

        }

        //process the packet if its good
        if(rtpMessagelength>RTP_PACKET_HEADER_LENGTH && ValidateRTPPacketHeader(dp.getData())){
          //extract marker bit and payload type       `0,0,0,0,0,0,0,0
          byte m_pt = rtpMessage[1];
          //extract sequence Number
          // rtpMessage[2] is sign-extended when shifted. The 0xFFFF mask keeps the 16 bits: bytes
          // 0xFF,0x01 give 0xFF01.
          long seqNo = (rtpMessage[2]<<8)|(rtpMessage[3]&0xFF);
          seqNo = seqNo & 0xFFFF;
          //extract timestamp
          long timestamp = ((rtpMessage[4]&0xFF)<<24)|((rtpMessage[5]&0xFF)<<16) |((rtpMessage[6]&0xFF)<<8) |((rtpMessage[7]&0xFF));
          //extract ssrc
          long ssrc = ((rtpMessage[8]&0xff)<<24)|((rtpMessage[9]&0xff)<<16) |((rtpMessage[10]&0xff)<<8)|((rtpMessage[11]&0xff));


          //New RTP Packet
          RTPPacket pkt = new RTPPacket();
          pkt.CSRCCount = 0;
          pkt.SequenceNumber = seqNo;
          pkt.TimeStamp = timestamp;
          pkt.SSRC = ssrc;

          //extract audio data
          byte[] tempdata =  new byte[rtpMessagelength - RTP_PACKET_HEADER_LENGTH];

          System.arraycopy(rtpMessage, RTP_PACKET_HEADER_LENGTH, tempdata, 0,rtpMessagelength - RTP_PACKET_HEADER_LENGTH);
          pkt.data = tempdata;
          //get the source
          if(Session.EnableLoopBack)
          {
              // With loopback on, our own packets are played. Otherwise packets carrying our SSRC
              // are not posted, but the source statistics below are still updated.
              Session.postAction(pkt);
          }else if(ssrc!=Session.SSRC){
              Session.postAction(pkt);
          }

          Source src = Session.GetSource(ssrc);
          src.ActiveSender = true;
          Session.tc = Session.CurrentTime();
          src.TimeOfLastRTPArrival = Session.tc;
          src.updateSeq(seqNo);
          src.NoOfRTPPacketsRcvd++;
        }
        else{      //bad packet
               if(SoftPhoneApplication.bLog)Log.e("RTP","bad rtp pkt: " + dp.getAddress() + "/" + dp.getPort() + "\nLength: " + dp.getLength()+"/"+rtpMessagelength);
               dialog.DBG_LOG("bad rtp pkt: " + dp.getAddress() + "/" + dp.getPort() + "\nLength: " + dp.getLength()+"/"+rtpMessagelength);
        }
      }//end while
    } catch (ClosedByInterruptException ce){
        threadRunning = false;
        if(SoftPhoneApplication.bLog)Log.e("RTP","rtp exc ce");
        dialog.DBG_LOG("rtp exc ce");
        System.err.println(ce);
    } catch (SocketException se){
        threadRunning = false;
        if(SoftPhoneApplication.bLog)Log.e("RTP","rtp exc se");
        dialog.DBG_LOG("rtp exc se");
        Session.outprintln(" socket exception" );
        System.err.println(se);
    } catch (IOException e){
         threadRunning = false;
         if(SoftPhoneApplication.bLog)Log.e("RTP","rtp exc e");
         dialog.DBG_LOG("rtp exc e");
         Session.outprintln(" IO exception" );
    }
    // Reached on every exit path, so threadRunning is false once the receiver ends.
    threadRunning = false;
  }//StartRTPReceiver


  /**
   * Validate the packet header format
   */
  public boolean ValidateRTPPacketHeader(byte[] data) {

    boolean v = false;
    boolean p = false;

    //version
    int version = (data[0]&0xC0)>>6;
    if(version == 2) v = true;else
    {
        dialog.DBG_LOG("v " + data[0]);
    }

    //payload type
    int ptype = data[1] & 0x7F;
    // The marker bit is masked out; only the session's current payload type is accepted.
    if(ptype == Session.getPayloadType()) p = true;else
    {
      dialog.DBG_LOG("p " + data[1]);
    }
   //todo check x and cc

    return(v && p );
  } //ValidateRTPPacketHeader
  /**
   * Sends a test datagram from the send port
  */
  public int sendTestPacket(String mystr)
  {
      //create a RTP Packet
      byte[] arr= mystr.getBytes();

      Session.outprintln("Sending RTP Packet from : " + m_sendPort);
      // Timestamp 0 and payload 0, which selects the session payload type.
      SendPacket(arr, 0, 0);

      // Blocks the caller for one second after the send.
      try{sleep(1000);}catch(InterruptedException e){}

      return(1);

  }//sendTestPacket






}
