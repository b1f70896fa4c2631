/*
 * Runs a remote key-injection session that relays messages between a device reached through a
 * CommunicationManagerBase and a host reached over a TCP socket. InjectionJob drives the whole
 * sequence: it asks the device for the host and port, opens the socket, then runs three exchanges
 * tagged PEDI, PEDK (repeated while the host's KN field is nonzero) and PEDV. In each exchange,
 * device replies are packed into a bracketed text message in sendBuffer and sent with sendToRkms.
 * A ResponseReader thread collects the host's reply in received and then opens responseReady.
 * Fields of that reply are read with getTagValue and forwarded to the device as byte commands
 * through the DataTransfer helper, whose reply status sits at index 1.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Its helpers pass results through fields rather than arguments. sendBuffer, received, the random
 * and the socket fields are overwritten by each stage, so a stage's data lives only until the next
 * stage starts.
 */
public class RKMSInjection {

	/** Collects the RKMS answer until it ends with ']' and then signals responseReady. */
	public class ResponseReader extends Thread
	{
		/**
		 * Runs on its own thread, started by InjectionJob just before each send to the host; it
		 * fills received and signals responseReady once.
		 */
		@Override
		public void run()
		{
			// The stream is captured once at start; after that only mStop ends the loop, because
			// clearing inputStream later does not touch this local copy.
			InputStream in = inputStream;
			while(true)
			{
				if( mStop || in == null )
				{
					return;
				}
				int readLen = 0;
				int maxnum = 1024*3;
				try
				{
					// Polls available() and loops straight back when nothing is buffered, so
					// read() below only runs once bytes are waiting.
					int avb = in.available();
					if(	avb == 0 )
					{
						continue;
					}
					byte tmp[] = new byte[maxnum];
					
					// At most 3072 bytes are read per pass; a longer reply arrives over several
					// passes and is joined in received.
					readLen = in.read(tmp,0,maxnum);
					Log.d("RKMS_Injection&Switch","1.0.6.0613--ReadfromRKMS:read from stream success1:"+Integer.toString(readLen));
					if( readLen <= 0 )
					{
						continue;
					}
					StringBuilder sb = new StringBuilder();
					for( int index = 0; index < readLen; index++ )
					{
						// Each byte becomes one char, so the reply is handled as single-byte text
						// that getTagValue later searches.
						int i = tmp[index];
						sb.append((char)i);
					}
					String tmpbuf = sb.toString();						
					// Appends rather than replaces, since one reply may span several reads.
					received = received+tmpbuf;
					
					Log.d("RKMS_Injection&Switch","1.0.6.0613--ReadfromRKMS:read from stream success2:"+tmpbuf);
					
					int rerlen = received.length();
					// The reply counts as complete only when the joined text ends with ']'; until
					// then the loop keeps reading. received is non-empty here because readLen is
					// positive.
					if( received.charAt(rerlen-1) != ']' )
					{
						continue;
					}
					// Wakes InjectionJob, which is blocked in responseReady.block; the thread then
					// returns.
					responseReady.open();
				}catch(IOException e)
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--ReadfromRKMS:"+e.getMessage());
					e.printStackTrace();
					// Opening on an I/O error too releases the waiting caller at once instead of
					// leaving it to the 120-second timeout; it then parses whatever text arrived,
					// and missing tags there turn into error codes.
					responseReady.open();
				}
				return;
			}
		}
	}
	/**
	 * Opened by ResponseReader when a full reply is in received, and closed by InjectionJob after
	 * each wait, so every stage blocks until its own reply arrives.
	 */
	public ConditionVariable responseReady = new ConditionVariable();
	/**
	 * Volatile because closeSocket sets it on the job thread while the ResponseReader thread reads
	 * it; InjectionJob clears it when a socket opens.
	 */
	public volatile boolean mStop = false;
	public Socket socket = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	/**
	 * Outgoing message under construction, 10240 bytes. sendBufferLength is the write position
	 * advanced by appendTlv and reset to 0 when a stage starts a new message.
	 */
	public byte sendBuffer[] = new byte[1024*10];
	public int sendBufferLength = 0;
	/**
	 * Text of the current host reply; it is cleared before each ResponseReader starts, so
	 * getTagValue sees only the latest answer.
	 */
	public String received = "";
	/**
	 * Latest device random, kept because the hash input built after the host answers must include
	 * it; its length is in deviceRandomLength.
	 */
	public byte deviceRandom[] = new byte[10];
	public int deviceRandomLength = 0;
	/**
	 * Wraps the manager set in InjectionJob; every device command in this class goes through its
	 * SentRecvMSG.
	 */
	public DataTransfer transfer = new DataTransfer();
	
	/**
	 * Returns the same version text that prefixes every log message.
	 */
	public static String getLibVersion()
	{
		return ("1.0.6.0613");
	}
	
	/**
	 * The caller's data, sent to the host as the DG field of the PEDI message.
	 */
	public String injectionData = "";
	/**
	 * Host and port parsed from the device handshake reply. They are empty and 0 until
	 * InjectionJob reaches that step, and GetIP and GetPort return them as they are.
	 */
	public String host = "";
	public int port = 0;
	public String GetIP()
	{
		return (host);
	}
	
	public int GetPort()
	{
		return(port);
	}
	/**
	 * Count taken from the KN field of each PEDK answer; the PEDK loop repeats until it reads 0.
	 */
	public int remainLength = 0;
	
	/**
	 * Returns 0 on success, otherwise a nonzero code for the failed step. 67 means empty data; 1
	 * means no connected manager or a generic failure; 66 means the socket didn't open; 69, 72 or
	 * 74 mean a send to the host failed; 70 means no reply within 120 seconds. Tag and
	 * mapErrorCode codes are listed below. Every return statement first hands callback to
	 * manager.setCallBack when a manager exists. The calling thread blocks on device commands and
	 * host replies throughout.
	 */
	public byte InjectionJob(CommunicationManagerBase manager,String iData, CommunicationCallBack callback)
	{
		
		byte iret = 0;
		// Empty or null data is refused before any device or network traffic.
		if( iData == null || iData.length()==0 )
		{
			iret = 67;
			
			if( manager != null )
				manager.setCallBack(callback);
			return iret;
		}
		
		injectionData = iData;
		
		// Everything below needs a connected manager; otherwise the final else returns 1.
		if(manager != null && manager.isConnected())
		{
			byte []cmd = null;
			
			// Points the shared DataTransfer at this manager before the first device command.
			transfer.mManager = manager;
			
			cmd = new byte[2];
			ArrayList<Byte> resparr = new ArrayList<Byte>();
			cmd[0] = (byte)0x99;
			cmd[1] = (byte)0x30;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--shake hand begin--");
			// Waits up to 10000 ms for the reply. A nonzero return means the exchange itself
			// failed; the status byte at index 1 tells whether the device accepted the command.
			iret = transfer.SentRecvMSG(cmd,2,10000,resparr);
			if( iret != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_ShakeHandhand:shake cmd sent fail");
				iret = 1;
			}
			else if(resparr.get(1) == 0)
			{
				iret = 0;
				String ipandport = "";
				// The payload after the two header bytes is text of the form host;port. For
				// example, payload text "srv;8000" has its semicolon at index 3, giving host "srv"
				// and port 8000.
				for( int i = 2; i < resparr.size(); i++ )
				{
					int bt = resparr.get(i);
					ipandport += (char)bt;
				}
				int issemicolon = ipandport.indexOf(";");
				host = ipandport.substring(0, issemicolon);
				port = Integer.parseInt(ipandport.substring(issemicolon+1,ipandport.length()));
				
				Log.d("RKMS_Injection&Switch","1.0.6.0613IP="+host.replaceAll("[\r\n]", "")+"  Port="+ipandport.substring(issemicolon+1,ipandport.length()).replaceAll("[\r\n]", ""));
			}
			else
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_ShakeHandhand:hand shake fail!");
				iret = 1;
			}
			
			if( iret != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:shake hand fail!");
				manager.setCallBack(callback);				
				return iret;
			}
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:shake hand success!");

			{
					// Replaces the calling thread's policy with one whose only penalty is logging.
					// Network access on this thread, including the socket opened below, is then
					// reported in the log instead of raising an exception.
					StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build();
					StrictMode.setThreadPolicy(threadPolicy);
				}   
			
			
			try
			{
					// The name is resolved and the socket connected on the calling thread; both
					// exception types are reported as 66.
					InetAddress ipAddress = InetAddress.getByName(host); 
					socket = new Socket(ipAddress,port);   
					Log.d("RKMS_Injection&Switch","1.0.6.0613--openSocket:socket open success");
					
					outputStream = socket.getOutputStream();
					Log.d("RKMS_Injection&Switch","1.0.6.0613--openSocket:get outputstream success");
					inputStream = socket.getInputStream();
					// Reset so that a ResponseReader started for this connection runs, even when
					// an earlier closeSocket left the flag set.
					mStop = false;
					Log.d("RKMS_Injection&Switch","1.0.6.0613--openSocket:get inputstream success");
					
			}catch (UnknownHostException e) {
				iret = 66;
				Log.d("RKMS_Injection&Switch","1.0.6.0613--openSocket:error!");
				e.printStackTrace();
			}catch (IOException e) {
				iret = 66;
				Log.d("RKMS_Injection&Switch","1.0.6.0613--openSocket IOException:"+e.getMessage());
				e.printStackTrace();
			}
		
			
			if( iret != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:InjectionJob:openSocket fail");				
				manager.setCallBack(callback);
				return iret;
			}
			
			//get algrithm info
			int outlen[] = new int[1];
			byte certtlv[] = new byte[1024*2];
			byte cert[] = new byte[512];
			int certcount = 0;

			boolean foundCert = false;
			// The PEDI message starts with '[' and then the fields AO=PEDI and VS=2, so the buffer
			// now holds the text [AOPEDI;VS2;.
			sendBufferLength = 0;
			sendBuffer[sendBufferLength] = '[';
			sendBufferLength++;
			
			//find device cert support algrithm info
			String AO = "PEDI";
			String VS = "2";
			appendTlv("AO",AO);
			appendTlv("VS",VS);
			
			cmd = new byte[2];
			resparr = new ArrayList<Byte>();
			byte respbuf[] = new byte[512];
			cmd[0] = (byte)0x42;
			cmd[1] = (byte)0x0c;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetAlgrithminfo begin--");
			// Asks the device for its capability TLVs. On status 0 the payload is copied into
			// certtlv, and certcount holds the payload length.
			if( transfer.SentRecvMSG(cmd,2,10000,resparr) != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetAlgrithminfo:sent command fail");				
				iret = 1;
			}
			else
			{
				// The device status becomes iret directly, so a nonzero status ends up as the
				// job's result.
				iret = resparr.get(1);
				if( iret == 0 )
				{
					respbuf = new byte[resparr.size()];
					for( int i = 2; i < resparr.size(); i++ )
					{
						respbuf[i]= resparr.get(i);
					}
					// respbuf was filled at the same indices as the reply, so the copy starts at
					// offset 2 to drop the two header bytes.
					System.arraycopy(respbuf,2,certtlv,0,resparr.size()-2);
				}
				certcount = resparr.size()-2;
			}
			
			if( iret == 0 )
			{
				int i = 0;
				int tlvlen = 0;
				 
				//compare algrithm info
				appendTlv("DG",injectionData);
				
				// Walks triplets of a one-byte tag, a one-byte length and the value. For example,
				// certtlv 02 01 '1' 03 01 '0' with certcount 6 adds RG1 from tag 2, then adds RF0
				// from tag 3 and sets foundCert; i ends at 6.
				for( i = 0; i<(certcount-1); )
				{
					int tag = (int)certtlv[i];					
					i++;
					tlvlen = certtlv[i];
					i++;
					// A length larger than the whole payload stops the walk with 1 before anything
					// is copied into the 512-byte cert buffer.
					if( tlvlen > certcount )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS:TLV length error!");
						iret = 1;
						break;
					}
					System.arraycopy(certtlv, i, cert, 0, tlvlen);
					i += tlvlen;
					
					switch(tag)
					{
						// Tag 1 is consumed and skipped without adding a field.
						case 1:
						{
							
							break;
						}
						
						// For tags 2 and 3 only the first value byte is examined: the character
						// '1' gives value 1, anything else gives 0.
						case 2:
						{
							Log.d("","");
							if( cert[0] == '1' )
							{
								appendTlv("RG","1");
							}
							else
							{
								appendTlv("RG","0");
							}
							break;
						}
						
						case 3:
						{
							if( cert[0] == '1' )
							{
								appendTlv("RF","1");
							}
							else
							{
								appendTlv("RF","0");
							}
							foundCert = true;
							break;
						}
						
						// An unknown tag zeroes tlvlen, so the check below stops with 0x81; a
						// known tag whose length byte is 0 stops the same way.
						default:
						{
							tlvlen = 0;
							break;
						}
					}
					if( tlvlen == 0 )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS:TLV Tag error");
						// As a signed byte, 0x81 reads as -127 and the 0x82 below as -126; callers
						// see those values.
						iret = (byte)0x81;
						break;
					}
				}
				
				//found rkms support and device cert,get cert from rp75x
				
				if( iret == 0 )
				{
					// Tag 3 must have appeared; without it the job stops with 0x82.
					if( foundCert != true )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS:do not have RKMS cert return method");
						iret = (byte)0x82;
					}
					else
					{
						//get device cert: encrypt cert first, then sign cert
						String tmp = "";
						// Counts down, so ident byte '1' (0x31) is fetched first and stored as CC,
						// then '0' (0x30) as CD. certtlv can be reused as the output buffer
						// because the capability walk is finished.
						for( i = 1; i >= 0; i-- )
						{
							iret = getDeviceCert((byte)(i+0x30), certtlv,outlen);
							if( iret != 0 )
							{
								Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS:EA_RKIGetDeviceCert "+(i==0?"sign":"encrypt")+" cert error!");
								break;
							}
							else
							{
								if( i == 1 )
								{
									tmp = bytesToHex(certtlv,outlen[0]);
									appendTlv("CC",tmp);
								}
								else
								{
									tmp = bytesToHex(certtlv,outlen[0]);
									appendTlv("CD",tmp);
								}
							}
						}
						
						if( iret == 0 )
						{
							// CE=1 and the closing ']' are added only when both certificates were
							// read.
							appendTlv("CE","1");
							sendBuffer[sendBufferLength] = ']';
							sendBufferLength++;
						}
					}
				}
			}
			else
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS:get Algrithm info fail!");				
			}

			// From here on, every failure exit closes the socket before returning.
			if( iret != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:get data from RP75X fail!");				
				manager.setCallBack(callback);						
				return iret;
			}
			
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDIS:get data from RP75X success!");
			
			//send 2 rkms
			received = "";
			new Thread(new ResponseReader()).start();
			if( sendToRkms(sendBuffer,sendBufferLength) != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDIS send data to RKMS fail!");
				sendRetCode((byte)1);
				manager.setCallBack(callback);
				return 69;
			}
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEIDS send data to RKMS success!");				
			// Waits at most 120000 ms (two minutes); false means no complete reply arrived.
			if( !responseReady.block(120000L) )
			{
				// Closing resets the condition so a later block waits for a fresh open;
				// closeSocket then stops the reader through mStop.
				responseReady.close();
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS recv from RKMS:data error!");
				sendRetCode((byte)1);
				manager.setCallBack(callback);
				return 70;
			}
			responseReady.close();
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:read data from RKMS success!"+"recvlen:"+Integer.toString(received.length()));
						
			byte tmp8192[] = new byte[1024*8];
			int tmp8192len[] = new int[1];
			// A missing AO returns 71. A different AO goes through mapErrorCode, so an answer such
			// as [AOERRO;AM13; yields 87. In both cases the device is also told of the failure
			// through sendRetCode.
			String etmp = getTagValue("AO");
			if( etmp.length() == 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:can't get code id");
				sendRetCode((byte)71);
				iret = 71;
			}
			else if( etmp.compareTo("PEDI") != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:it's not PEDI");
				sendRetCode((byte) 1);
				iret = mapErrorCode(etmp);
			}
			else
			{
				// AN must be Y; N gives 73 and any other value 1, and each of these is reported to
				// the device as well.
				etmp = getTagValue("AN");
				if( etmp.length() == 0 )
				{
					sendRetCode((byte)1);									
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:can not get answer code");
					iret = 1;
				}
				else if( etmp.compareTo("Y") != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:answer code is wrong");
					if( etmp.compareTo("N") == 0 )
					{
						sendRetCode((byte)73);									
						iret = 73;
					}
					else
					{
						sendRetCode((byte)1);						
						iret = 1;
					}
				}
				else
				{
					// Reports success to the device before forwarding the host's data; the
					// device's status byte becomes iret.
					iret = sendRetCode((byte)0);
					if( iret != 0 )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:send retcode fail");
					}
					else
					{
						//send sign cert
						etmp = getTagValue("CD");
						if( etmp.length() == 0 )
						{
							Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:get RKMS(CD) sign cert fail");							
							iret = 48;
							sendRetCode((byte)48);													
						}
						else
						{
							// tmp8192 holds 8192 bytes, so at most 16384 hex characters are
							// decoded; hexToBytes stops once the buffer is full.
							hexToBytes(etmp,tmp8192,tmp8192len);
							iret = sendRkmsCert((byte)0x00, (byte)0x00, tmp8192, tmp8192len[0]);
							if( iret != 0 )
							{
								Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:send RKMS(CD) sign cert fail");
							}
							else
							{
								//get enc cert
								etmp = getTagValue("CC");
								if( etmp.length() == 0 )
								{
									sendRetCode((byte)49);																									
									iret = 49;
									Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:can not get encrypt cert");									
								}
								else
								{
									hexToBytes(etmp,tmp8192,tmp8192len);
									iret = sendRkmsCert((byte)0x01, (byte)0x00, tmp8192, tmp8192len[0]);								
									if( iret != 0 )
									{
										Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:sent RKMS cert fail");
									}
									else
									{
										//get probrk
										etmp = getTagValue("RD");
										if( etmp.length() == 0 )
										{
											sendRetCode((byte)50);																														
											Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:get random data fail");
											iret = 50;
										}
										else
										{
											hexToBytes(etmp,tmp8192,tmp8192len);
											iret = sendRkmsRandom(tmp8192,tmp8192len[0]);												
											if( iret != 0 )
											{
												Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDIS2:send random data fail");
											}
										}
									}
								}
							}
						}
					}				
				}
			}
			
			if( iret != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDIS2 operation fail!");				
				manager.setCallBack(callback);				
				return iret;
			}
			
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDIS2 operation success!");
			// Reset before the PEDK rounds; each round overwrites it with the host's KN value.
			remainLength = 0;
			do
			{
				byte keydata[] = new byte[1024*2];
				outlen = new int[1];
				// Each round builds a new message from the start: [AOPEDK;FC1;CE1; followed later
				// by KN, RD and KA.
				sendBufferLength = 0;
				sendBuffer[sendBufferLength] = '[';
				sendBufferLength++;
				
				AO = "PEDK";
				appendTlv("AO",AO);
				appendTlv("FC", "1");				
				appendTlv("CE", "1");
				
				cmd = new byte[2];
				resparr = new ArrayList<Byte>();
				cmd[0] = (byte)0x42;
				cmd[1] = (byte)0x02;
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetKeyNum begin--");
				if( transfer.SentRecvMSG(cmd,2,10000,resparr) != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetKeyNum:get key num fail");
					iret = 1;
				}
				else
				{
					iret = resparr.get(1);
					if( iret == 0 )
					{
						for( int i = 2; i < resparr.size(); i++ )
						{
							keydata[i-2]= resparr.get(i);
						}
					}
					outlen[0] = resparr.size()-2;
				}
				if( iret != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS:get key num fail");				
				}
				else
				{
					String tmpbuf = "";
					// The two nibble terms add up to the second byte read as unsigned, so this is
					// byte0 * 256 + byte1. For example, payload 01 2A gives 256 + 10 + 2*16 = 298,
					// sent as KN298.
					int keynum = keydata[0]*256+((int)keydata[1]&0x0f) + ((((int)keydata[1]&0xf0)>>4)&0x0f)*16;
					tmpbuf = Integer.toString(keynum);
					appendTlv("KN",tmpbuf);
					
					//Get dev random
					iret = getDeviceRandom((byte)0x04,keydata,outlen);
					if( iret != 0 )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS:get dev RD fail");				
					}
					else
					{
						deviceRandomLength = outlen[0];
						System.arraycopy(keydata,0,deviceRandom,0,outlen[0]);
						tmpbuf = bytesToHex(keydata,outlen[0]);
						appendTlv("RD",tmpbuf);
						
						
						//get sign data
						iret = getSignData((byte)2,keydata,outlen);
						if( iret == 0 )
						{
							tmpbuf = bytesToHex(keydata,outlen[0]);
							appendTlv("KA",tmpbuf);
							sendBuffer[sendBufferLength] = ']';
							sendBufferLength++;							
						}
						else
						{
							Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS:get sign data fail");
						}
					}						
				}
				if( iret != 0 )
				{
					closeSocket();
					Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS:get data from RP75X fail!");				
					manager.setCallBack(callback);				
					return iret;
				}
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS:get data from RP75X success!");
				
				received = "";
				new Thread(new ResponseReader()).start();
				if( sendToRkms(sendBuffer,sendBufferLength) != 0 )
				{
					closeSocket();
					Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS send data to RKMS fail!");
					sendRetCode((byte)1);									
					manager.setCallBack(callback);													
					return 72;
				}
			 	Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS send data to RKMS success!");
			 	
			 	if(!responseReady.block(120000L))
				{
					responseReady.close();
					closeSocket();
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS recv from RKMS:data error!");
					sendRetCode((byte)1);									
					manager.setCallBack(callback);																			
					return 70;
				}
				responseReady.close();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:read data from RKMS success!"+"recvlen:"+Integer.toString(received.length()));
				
				// The answer is rebuilt into tmp8192 as two count bytes, 'Y', the decoded AP+KB
				// bytes, the device random, the host random and a 0x01 byte; that whole block is
				// then hashed on the device.
				int []pos = new int[1];
				String t = "";
				outlen = new int[1];
				tmp8192 = new byte[8192];
				byte []senddata = new byte[1024*8];
				
				etmp = getTagValue("AO");
				if( etmp.length() == 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:AO[cannot get code id]");
					iret = 71;
					sendRetCode(iret);	
				}
				else if( etmp.compareTo("PEDK") != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:PEDK[code id error]");
					sendRetCode((byte)1);	
					iret = mapErrorCode(etmp);
				}
				else
				{
					etmp = getTagValue("KN");
					if( etmp.length() == 0 )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:PEDK[code id error]");
						iret = 51;
						sendRetCode(iret);	
					}
					else
					{
						// The host's KN value drives the do-while condition at the end of the
						// round.
						int iVal = Integer.parseInt(etmp);
						remainLength = iVal;
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2: RemainLen="+Integer.toString(iVal));
						pos[0] = 0;
						// Counts under 100 are stored as 00 and the value; larger counts split
						// into hundreds and remainder. So 5 gives 00 05, and 250 gives 02 32 (2
						// and 50).
						if( iVal > -1 && iVal < 100 )
						{
							tmp8192[pos[0]++] = 0;
							tmp8192[pos[0]++] = (byte) (iVal & 0x00FF);
						}
						else
						{
							tmp8192[pos[0]++] = (byte) ((iVal/100));
							tmp8192[pos[0]++] = (byte) ((iVal%100));
						}
						
						// A missing AN gives 56; N gives 73 and any other value 1.
						etmp = getTagValue("AN");
						if( etmp.length() == 0 )
						{
							Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:AN[cannot get answer code]");
							iret = 56;
							sendRetCode(iret);
						}
						else if( etmp.compareTo("Y") != 0 )
						{
							Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:answer code is wrong");
							if( etmp.compareTo("N") == 0 )
							{
								iret = 73;
							}
							else
							{
								iret = 1;
							}
							sendRetCode(iret);
						}
						else
						{
							tmp8192[pos[0]++] = 'Y';
							
							iret = sendRetCode((byte)0);
							if( iret != 0 )
							{
								Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:sent return code fail");
							}
							else
							{
								// AP and KB are both required (52 and 53 when missing). Their hex
								// texts are joined and decoded as one byte run.
								String tr34block = getTagValue("AP");
								if( tr34block.length() == 0 )
								{
									Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:AP[cannot get tr34block]");
									iret = 52;
									sendRetCode(iret);
								}
								else
								{
									String keyblock = getTagValue("KB");
									if( keyblock.length() == 0 )
									{
										Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:KB[cannot get asn1kb]");
										iret = 53;
										sendRetCode(iret);
									}
									else
									{
										t = tr34block + keyblock;
										Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:KB="+keyblock);
										//get tk
										hexToBytes(t,senddata,outlen);
										// Checks that the decoded bytes and the device random
										// still fit in the 8192-byte block before copying them.
										if( pos[0] + outlen[0] + deviceRandomLength > tmp8192.length )
										{
											Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:AP/KB[data too long]");
											sendRetCode((byte)1);
											closeSocket();
											manager.setCallBack(callback);
											return 1;
										}
										System.arraycopy(senddata,0,tmp8192,pos[0],outlen[0]);
										pos[0] += outlen[0];
										
										//get deviace random
										System.arraycopy(deviceRandom,0,tmp8192,pos[0],deviceRandomLength);
										pos[0] += deviceRandomLength;
										
										//get rkms random
										etmp = getTagValue("RD");
										if( etmp.length() == 0 )
										{
											Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:RD[cannot not get padding method]");
											iret = 50;
											sendRetCode(iret);																
										}
										else
										{
											hexToBytes(etmp,senddata,outlen);
											iret = sendRkmsRandom(senddata,outlen[0]);
											if( iret != 0 )
											{
												Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:sent RKMS Random fail");
											}
											else
											{
												// The extra 1 reserves room for the 0x01 byte
												// appended after the CE check.
												if( pos[0] + outlen[0] + 1 > tmp8192.length )
												{
													Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:RD[data too long]");
													sendRetCode((byte)1);
													closeSocket();
													manager.setCallBack(callback);
													return 1;
												}
												System.arraycopy(senddata, 0, tmp8192, pos[0], outlen[0]);
												pos[0] += outlen[0];
												
												//get pading method
												if( getTagValue("CE").length() == 0 )
												{
													Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:CE[cannot get padding method]");
													iret = 54;
													sendRetCode(iret);																											
												}
												else
												{
													tmp8192[pos[0]++] = (byte) 0x01;
													
												 	//ue the hash
											 		iret = sendHashData((byte)0x00,(byte)0x03,tmp8192,pos[0]);
											 		if( iret != 0 )
											 		{
														Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:sent HASH fail");
											 		}
											 		else
											 		{
											 			//get p7s sign
														etmp = getTagValue("KA");
														if( etmp.length() == 0 )
														{
															Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:get sign data fail");
															iret = 55;
															sendRetCode(iret);
														}
														else
														{
															hexToBytes(etmp,senddata,outlen);
															
															iret = startVerifySign(senddata,outlen[0]);
															if( iret == 0 )
															{
																//send tktag
																hexToBytes(tr34block,senddata,outlen);
																
																int enclen = outlen[0];
																byte EncTKData[] = new byte[enclen+256];
																resparr = new ArrayList<Byte>();
																Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendEncTK begin--");
																EncTKData[0] = 0x42;
																// Preset to 1 so a failed exchange leaves a nonzero
																// code; a completed exchange replaces it with the
																// device status.
																iret = 1;
																EncTKData[1] = 0x08;
																System.arraycopy(senddata, 0, EncTKData, 2, enclen);
																if( transfer.SentRecvMSG(EncTKData,enclen+2,10000,resparr) != 0 )
																{
																	Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendEncTK:sent command fail!");
																}
																else
																{
																	iret = resparr.get(1);
																}
																
																if( iret != 0 )
																{
																	Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:sent EncTK fail");
																}
																else
																{
																	//send enckey
																	hexToBytes(keyblock,senddata,outlen);
																	
																	enclen = outlen[0];
																	byte EncKeyData[] = new byte[enclen+256];
																	resparr = new ArrayList<Byte>();
																	Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendEnckey begin--");
																	EncKeyData[0] = 0x42;
																	EncKeyData[1] = 0x09;
																	System.arraycopy(senddata, 0, EncKeyData, 2, enclen);
																	if( transfer.SentRecvMSG(EncKeyData,enclen+2,10000,resparr) != 0 )
																	{
																		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendEnckey:send enckey fail");
																		iret = 1;
																	}
																	else
																	{
																		iret = resparr.get(1);
																	}
																	
																	if( iret != 0 )
																	{
																		Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:sent Enckey fail");
																	}
																}
															}
															else
															{
																Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDKS2:KA[verifysign fail]");
															}
														}
											 		}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
				if( iret != 0 )
				{
					closeSocket();
					Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS2:operation fail!");				
					manager.setCallBack(callback);				
					return iret;
				}
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDKS2:operation success!");
					
			}while( remainLength != 0 );
			//send pedv to rkms
			tmp8192 = new byte[1024*2];
			outlen = new int[1];
			String rrdata = "";
			// The PEDV message starts as [AOPEDV;CE1; and later gets RD, KV and KA, with ']' added
			// only once KA is in.
			sendBufferLength = 0;
			sendBuffer[sendBufferLength] = '[';
			sendBufferLength++;
			
			AO = "PEDV";
			appendTlv("AO",AO);
			appendTlv("CE", "1");
			
			//get device random
			iret = getDeviceRandom((byte)0x04,tmp8192,outlen);
			if( iret != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS:get dev RD fail");				
			}
			else
			{
				deviceRandomLength = outlen[0];
				System.arraycopy(tmp8192,0,deviceRandom,0,outlen[0]);
				rrdata = bytesToHex(tmp8192,outlen[0]);
				appendTlv("RD",rrdata);
				
				//get KV
		        cmd = new byte[2];
				resparr = new ArrayList<Byte>();
				cmd[0] = (byte)0x42;
				cmd[1] = (byte)0x0d;
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetKV begin--");
				// The device's KV payload is forwarded to the host unchanged, as hex.
				if( transfer.SentRecvMSG(cmd,2,10000,resparr) != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetKV:get kv fail");
					iret = 1;
				}
				else
				{
					iret = resparr.get(1);
					if( iret == 0 )
					{
						for( int i = 2; i < resparr.size(); i++ )
						{
							tmp8192[i-2]= resparr.get(i);
						}
					}
					outlen[0] = resparr.size()-2;
				}
				if( iret != 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS:get KV fail!");				
				}
				else
				{
					rrdata = bytesToHex(tmp8192,outlen[0]);
					appendTlv("KV",rrdata);
					
					//get sign data
					iret = getSignData((byte)4,tmp8192,outlen);
					if( iret == 0)
					{
						rrdata = bytesToHex(tmp8192,outlen[0]);
						appendTlv("KA",rrdata);
						sendBuffer[sendBufferLength] = ']';
						sendBufferLength++;
					}
					else
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS:get sign data fail");				
					}
				}
			}
			
			if( iret != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDVS:get data from RP75X fail!");				
				manager.setCallBack(callback);				
				return iret;
			}
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDV:get data from RP75X success!");
		
			received = "";
			new Thread(new ResponseReader()).start();
			if( sendToRkms(sendBuffer,sendBufferLength) != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDVS send data to RKMS fail!");
				sendRetCode((byte)1);													
				manager.setCallBack(callback);											
				return 74;
			}
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDVS send data to RKMS success!");
			
			if(!responseReady.block(120000L))
			{
				responseReady.close();
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS recv from RKMS:data error!");
				sendRetCode((byte)1);							
				manager.setCallBack(callback);						
				return 70;
			}
			responseReady.close();
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:read data from RKMS success!"+"recvlen:"+Integer.toString(received.length()));
			
			// The PEDV hash block is built in senddata (1024 bytes) as 'Y', the device random, the
			// host random and 0x01.
			tmp8192 = new byte[1024*2];
			byte []senddata = new byte[1024];
			int []len = new int[1];
			int pos = 0;
			
			etmp = getTagValue("AO");
			if( etmp.length() == 0 )
			{
				sendRetCode((byte)71);
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:cannot get code id");
				iret = 71;
			}
			else if( etmp.compareTo("PEDV") != 0 )
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:cod id is not PEDV");
				sendRetCode((byte)1);
				iret = mapErrorCode(etmp);
			}
			else
			{
				//get pedv2 return code
				etmp = getTagValue("BB");
				if( etmp.length() == 0 )
				{
					Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:cannot get return code");
					iret = 57;
					sendRetCode(iret);
				}
				else
				{
					//compare answer return code
					if( etmp.compareTo("Y") != 0 )
					{
						Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:answer code is error!");
						if( etmp.compareTo("N") == 0 )
						{
							iret = 73;
						}
						else
						{
							iret = 1;
						}
						sendRetCode(iret);
					}
					else
					{
						senddata[0] = 'Y';
						iret = sendRetCode((byte)0);
						if( iret != 0 )
						{
							Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:send return code fail");
						}
						else
						{
							//send rp75x random
							System.arraycopy(deviceRandom,0,senddata,1,deviceRandomLength);
							pos = deviceRandomLength + 1;
							
							//get rkms random
							etmp = getTagValue("RD");
							if( etmp.length() == 0 )
							{
								Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:get RKMS RD fail");
								iret = 50;
								sendRetCode(iret);																												
							}
							else
							{
								hexToBytes(etmp,tmp8192,len);
								// Checks for room for the host random plus the trailing 0x01.
								if( pos + len[0] + 1 > senddata.length )
								{
									Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:RD[data too long]");
									sendRetCode((byte)1);
									closeSocket();
									manager.setCallBack(callback);
									return 1;
								}
								System.arraycopy(tmp8192,0,senddata,pos,len[0]);
								pos += len[0];
								
								//get pading method
								if( getTagValue("CE").length() != 0 )
								{
									senddata[pos] = (byte) 0x01;
									
								 	//ue the hash
							 		iret = sendHashData((byte)0x00,(byte)0x05,senddata,pos+1);
							 		if( iret != 0 )
							 		{
										Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:send RKIHashData fail");
							 		}
							 		else
							 		{
							 			//get p7s sign
										etmp = getTagValue("KA");
										if( etmp.length() == 0 )
										{
											Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:get sign data fail");
											iret = 55;
											sendRetCode(iret);
										}
										else
										{
											hexToBytes(etmp,tmp8192,len);
											
											iret = startVerifySign(tmp8192,len[0]);
											if( iret != 0 )
											{
												Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:sent VerifySign fail");
											}
											else
											{
												ArrayList<Byte> nparr = new ArrayList<Byte>();
												// After the signature passes, a three-byte command
												// with 0x00 as its third byte ends the sequence on
												// the device; its status is the job's last result.
												cmd = new byte[3];
												cmd[0] = 0x42;
												cmd[1] = 0x0f;
												cmd[2] = 0x00;
												if( transfer.SentRecvMSG(cmd,3,10000,nparr) != 0 )
												{
													Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKICompleteInject:send CompleteInject command fail");
													iret = 1;
												}
												else
												{
													iret = nparr.get(1);
												}
												
												if( iret != 0 )
												{
													Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:send CompleteInject command fail");
												}
											}
										}
							 		}
								}
								else
								{
									Log.d("RKMS_Injection&Switch","1.0.6.0613--PEDVS2:CE[cannot get padding method]");
									iret = 54;
									sendRetCode(iret);
								}
							}
						}
					}
				}
			}
			
			if( iret != 0 )
			{
				closeSocket();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDVS2:send data to RP75X fail!");				
				manager.setCallBack(callback);				
				return iret;
			}
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:PEDVS2:send data to RP75X success!");
			// The success path also closes the socket, which stops the reader.
			closeSocket();
			manager.setCallBack(callback);
			return 0;
		}
		else
		{
			// Reached when manager is null or not connected.
			Log.d("RKMS_Injection&Switch","1.0.6.0613--InjectionJob:bluetooth is close;mManager == null");
			if( manager != null )
				manager.setCallBack(callback);				
			return 1;
		}
	}
	
	/**
	 * Tells the device a result code with a three-byte command whose last byte is the code. It
	 * returns 1 when the exchange fails, otherwise the device's status byte; InjectionJob uses the
	 * return only when reporting success.
	 */
	public final byte sendRetCode(byte iret )
	{
		byte errorcode = 1;
		ArrayList<Byte> nparr = new ArrayList<Byte>();
		byte[] byteArray = new byte[3];
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRetCode begin--");
		byteArray[0] = 0x42;
		byteArray[1] = 0x0a;
		byteArray[2] = iret;
		if( transfer.SentRecvMSG(byteArray,3,10000,nparr) != 0 )
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRetCode:sent return code fail");
			return 1;

		}
		else
		{
			// Status byte at index 1 of the reply; 0 means the device accepted the code.
			errorcode = nparr.get(1);
			if(errorcode == 0)
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRetCode:done");
			}
		}
				
		return errorcode;
	}

	/**
	 * Sends two selector bytes followed by len data bytes. The buffer has 256 bytes beyond len, so
	 * the 4 header bytes always fit. Returns 1 on a failed exchange, otherwise the device status.
	 */
	public final byte sendHashData( byte byprod,byte byprocess, byte[] datap,int len)
	{
		byte errorcode = 0;
		byte[] byteArray = new byte[len + 256];
        
		ArrayList<Byte> nparr = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIHashData begin--");
        
		byteArray[0] = 0x42;
		byteArray[1] = 0x01;
		byteArray[2] = byprod;
		byteArray[3] = byprocess;
		// Data starts at offset 4, after the two command bytes and the two selector bytes.
		System.arraycopy(datap, 0, byteArray, 4, len);
		if( transfer.SentRecvMSG(byteArray,len + 4,10000,nparr) != 0 )
		{
			errorcode = 1;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIHashData: sent hash fail!");
		}
		else
		{
			errorcode = nparr.get(1);
		}
		
		return errorcode;
		
	}
	
	/**
	 * Copies the payload into dcert_bild only when the status is 0, but writes the payload length
	 * to dcertlenp whenever the exchange completes. Callers must check the return value before
	 * using the length.
	 */
	public final byte getDeviceCert( byte byIdent, byte[] dcert_bild,int[] dcertlenp)
	{
		int cmdlen = 0;
		byte byterv = 1;
		byte[] cmd = new byte[3];
		

		ArrayList<Byte> nparr = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetDeviceCert begin--");
		cmd[0] = 0x42;
		cmd[1] = 0x03;
		cmd[2] = byIdent;
		cmdlen = 3;
		if( transfer.SentRecvMSG(cmd,cmdlen,10000,nparr) != 0 )
		{
			byterv = 1;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetDeviceCert:devicecert fail");				
		}
		else
		{
			byterv = nparr.get(1);
			if( byterv == 0 )
			{
				for( int i = 2; i < nparr.size(); i++ )
				{
					dcert_bild[i-2]= nparr.get(i);
				}
			}
			dcertlenp[0] = nparr.size()-2;
		}
		
		return byterv;
	}
	
	/**
	 * Sends the random directly after the two command bytes; returns 1 on a failed exchange,
	 * otherwise the device status.
	 */
	public final byte sendRkmsRandom(byte[] rrandomp, int len)
	{
		int cmdlen = 0;
		byte byte_rv = 0;
		byte[] byteArray = new byte[len+256];
		
		ArrayList<Byte> nparr = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRKMSRandom begin--");
		byteArray[cmdlen++] = 0x42;
		byteArray[cmdlen++] = 0x0b;
		System.arraycopy(rrandomp, 0, byteArray, cmdlen, len);
		cmdlen += len;
		if( transfer.SentRecvMSG(byteArray,cmdlen,10000,nparr) != 0 )
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRKMSRandom:sent RD-RKMS fail");
			byte_rv = 1;
		}
		else
		{
			byte_rv = nparr.get(1);
		}
		
		return byte_rv;
	}
	
	
	/**
	 * Returns a field's value from received, or "" when the tag or its closing ';' is absent. Only
	 * the first match counts. Other tags are searched with a leading ';', while AO is searched
	 * bare because it follows '[' directly. For "[AOPEDK;KN3;", AO is found at 1, its value runs
	 * from 3 to the ';' at 7 ("PEDK"), and KN gives "3".
	 */
	public final String getTagValue(String xml)
	{
		int tagpos = -1;
		int tagendpos = -1;
		String rv = "";
		
		if( xml.compareTo("AO") == 0 )
			tagpos = received.indexOf(xml);
		else
		{
			xml = ";"+xml;
			tagpos = received.indexOf(xml);
		}
		
		if( tagpos < 0 )
			return rv;
		
		// skip the tag and, except for AO, the leading ';'
		if( xml.compareTo("AO") == 0 )
			tagpos+=2;
		else
			tagpos+=3;
	
		for( int i = tagpos; i < received.length(); i++ )
		{
			int bt = received.charAt(i);
			if( bt == ';' )
			{
				tagendpos = i;
				break;
			}
		}
		
		// A value without a closing ';' counts as missing, so the last field needs its terminator
		// too.
		if( tagendpos < 0 )
			return rv;
		rv = received.substring(tagpos, tagendpos);
		
		return rv;
	}
	
	/**
	 * Sets mStop first so a running ResponseReader leaves its loop, then closes the input, the
	 * output and the socket in that order and clears the fields.
	 */
	public final void closeSocket()
	{
		try{
			mStop = true;
			inputStream.close();
			outputStream.close();
			socket.close();
			
			socket = null;
			inputStream = null;
			outputStream = null;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--colseSocket:close socket success");
		}catch(IOException e)
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--colseSocket:close socket fail"+e.getMessage());	               
		    e.printStackTrace();
		}
	}
	/**
	 * Writes the two tag characters, the value characters as single bytes and a ';' at
	 * sendBufferLength, advancing it each time. For example, appendTlv("KN","298") adds the six
	 * bytes KN298;. Only the first two characters of tag are used.
	 */
	public final void appendTlv(String tag,String value)
	{
		sendBuffer[sendBufferLength] = (byte) tag.charAt(0);
		sendBufferLength++;
		sendBuffer[sendBufferLength] = (byte) tag.charAt(1);
		sendBufferLength++;
		
		for( int pos = 0; pos < value.length(); pos++ )
		{
			int c = value.charAt(pos);
			sendBuffer[sendBufferLength] = (byte) c;
			sendBufferLength++;
		}	
		
		sendBuffer[sendBufferLength] = (byte)';';
		sendBufferLength++;
	}
	 
	/**
	 * Decodes pairs of hex characters, the first as the high nibble and the second as the low one;
	 * only digits and uppercase A-F are matched. "3F" gives 0x30, then (0x30 & 0xF0) | 15 = 0x3F.
	 * A trailing odd character is written as a high nibble but not counted, so "0A1" yields outlen
	 * 1. Decoding stops once bytes is full.
	 */
	public final void hexToBytes(String hexStr, byte[] bytes,int[] outlen) 
	{
		char ch = 0;
		char cl = 0;
		int pos = 0;
		
		for( int index = 0; index < hexStr.length() && pos < bytes.length; index++ )
		{
			ch = hexStr.charAt(index);
			switch(ch)
			{
				case '0':
					bytes[pos] = 0;
					break;
					
				case '1':
					bytes[pos] = (byte)(0x10);
					break;
					
				case '2':
					bytes[pos] = 0x20;
					break;

				case '3':
					bytes[pos] = (byte)0x30;
					break;
					
				case 'A':
					bytes[pos] = (byte)0xa0;
					break;
					
				case 'B':
					bytes[pos] = (byte)0xb0;
					break;
					
				case 'C':
					bytes[pos] = (byte)0xc0;
					break;
					
				case 'D':
					bytes[pos] = (byte)0xd0;
					break;
					
				case 'E':
					bytes[pos] = (byte)0xe0;
					break;
					
				case 'F':
					bytes[pos] = (byte)0xf0;
					break;
				
				case '4':
					bytes[pos] = 0x40;
					break;
					
				case '5':
					bytes[pos] = 0x50;
					break;
					
				case '6':
					bytes[pos] = (byte)0x60;
					break;
					
				case '7':
					bytes[pos] = (byte)0x70;
					break;
					
				case '8':
					bytes[pos] = (byte)0x80;
					break;
				
				case '9':
					bytes[pos] = (byte)0x90;
					break;
			}
			
			// The index advances here as well as in the for header, so each pass consumes two
			// characters.
			index++;
			if( index == hexStr.length() )
				break;
			cl = hexStr.charAt(index);
			switch( cl )
			{
				case '0':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)0);
					break;

				case '1':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)1);
					break;

				case '2':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)2);
					break;

				case '3':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)3);
					break;
					
				case 'A':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)10);
					break;
					
				case 'B':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)11);
					break;
					
				case 'C':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)12);
					break;
					
				case 'D':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)13);
					break;
					
				case 'E':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)14);
					break;
					
				case 'F':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)15);
					break;

				case '4':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)4);
					break;
					
				case '5':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)5);
					break;
					
				case '6':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)6);
					break;
					
				case '7':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)7);
					break;
					
				case '8':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)8);
					break;
				
				case '9':
					bytes[pos] = (byte) ((byte)(bytes[pos]&0xF0) | (byte)9);
					break;
			}
			
			pos++;
		}
		
		outlen[0] = pos;
	}
	
	/**
	 * Sends the ident and role bytes after the two command bytes, then leng certificate bytes;
	 * returns 1 on a failed exchange, otherwise the device status.
	 */
	public final byte sendRkmsCert( byte byIdent, byte byRole,byte[] certp,int leng)
	{
		int cmdlen = 2;
		byte byterv = 1;
		byte[] cmd = new byte[leng+256];
		

		ArrayList<Byte> nrv = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRKMSCert begin--");
		cmd[0] = 0x42;
		cmd[1] = 0x04;
		cmd[2] = byIdent;
		cmd[3] = byRole;
		cmdlen = 4;
		System.arraycopy(certp, 0, cmd, cmdlen, leng);
		cmdlen += leng;
		if( transfer.SentRecvMSG(cmd,cmdlen,10000,nrv) != 0 )
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKISendRKMSCert: sent RKMS cert fail!");
			byterv = 1;
		}
		else
		{
			byterv = nrv.get(1);
		}
		
		return byterv;
	}
	
	/**
	 * byLen becomes the third command byte. The payload copy and length follow the same rule as
	 * getDeviceCert: data only on status 0, length whenever the exchange completes.
	 */
	public final byte getDeviceRandom(byte byLen, byte[] rrandomp, int[] rrandomlenp)
	{
		int cmdlen = 0,i = 0;
		byte byte_rv = 1;
		byte[] cmd = new byte[3];
		
		ArrayList<Byte> nparr = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetDeviceRandom begin--");
		cmd[0] = 0x42;
		cmd[1] = 0x06;
		cmd[2] = byLen;
		cmdlen = 3;
		byte_rv = transfer.SentRecvMSG(cmd,cmdlen,10000,nparr);
		if( byte_rv != 0 )
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetDeviceRandom:get device random fail!");
			byte_rv = 1;
		}
		else
		{
			byte_rv = nparr.get(1);
			if( byte_rv == 0 )
			{
				for( i = 2; i < nparr.size(); i++ )
				{
					rrandomp[i-2]= nparr.get(i);
				}
			}
			rrandomlenp[0] = nparr.size()-2;
		}
		
		return byte_rv;
	}
	
	
	/**
	 * Only the answer code ERRO is mapped. Its AM field's two-digit sub code becomes a code from
	 * 80 to 116 in table order, e.g. "01" gives 80, "13" gives 87 and "82" gives 116. Any other
	 * answer code or unlisted sub code returns 1.
	 */
	public final byte mapErrorCode(String errcode)
	{
		int iret = 1;
		
		if( errcode.compareTo("ERRO") == 0 )
		{
			String suberrcode = getTagValue("AM");
			if( suberrcode.compareTo("01") == 0 )
			{
				iret = 80;
			}
			else if( suberrcode.compareTo("02") == 0 )
			{
				iret = 81;					
			}
			else if( suberrcode.compareTo("03") == 0 )
			{
				iret = 82;					
			}
			else if( suberrcode.compareTo("04") == 0 )
			{
				iret = 83;					
			}
			else if( suberrcode.compareTo("06") == 0 )
			{
				iret = 84;					
			}
			else if( suberrcode.compareTo("08") == 0 )
			{
				iret = 85;					
			}
			else if( suberrcode.compareTo("09") == 0 )
			{
				iret = 86;					
			}
			else if( suberrcode.compareTo("13") == 0 )
			{
				iret = 87;					
			}
			else if( suberrcode.compareTo("14") == 0 )
			{
				iret = 88;					
			}
			else if( suberrcode.compareTo("19") == 0 )
			{
				iret = 89;					
			}
			else if( suberrcode.compareTo("34") == 0 )
			{
				iret = 90;					
			}
			else if( suberrcode.compareTo("48") == 0 )
			{
				iret = 91;					
			}
			else if( suberrcode.compareTo("52") == 0 )
			{
				iret = 92;					
			}
			else if( suberrcode.compareTo("57") == 0 )
			{
				iret = 93;					
			}
			else if( suberrcode.compareTo("58") == 0 )
			{
				iret = 94;					
			}
			else if( suberrcode.compareTo("59") == 0 )
			{
				iret = 95;					
			}
			else if( suberrcode.compareTo("60") == 0 )
			{
				iret = 96;					
			}
			else if( suberrcode.compareTo("61") == 0 )
			{
				iret = 97;					
			}
			else if( suberrcode.compareTo("62") == 0 )
			{
				iret = 98;					
			}
			else if( suberrcode.compareTo("63") == 0 )
			{
				iret = 99;					
			}
			else if( suberrcode.compareTo("65") == 0 )
			{
				iret = 100;					
			}
			else if( suberrcode.compareTo("66") == 0 )
			{
				iret = 101;					
			}
			else if( suberrcode.compareTo("67") == 0 )
			{
				iret = 102;					
			}
			else if( suberrcode.compareTo("68") == 0 )
			{
				iret = 103;					
			}
			else if( suberrcode.compareTo("70") == 0 )
			{
				iret = 104;					
			}
			else if( suberrcode.compareTo("71") == 0 )
			{
				iret = 105;					
			}
			else if( suberrcode.compareTo("72") == 0 )
			{
				iret = 106;					
			}
			else if( suberrcode.compareTo("73") == 0 )
			{
				iret = 107;					
			}
			else if( suberrcode.compareTo("74") == 0 )
			{
				iret = 108;					
			}
			else if( suberrcode.compareTo("75") == 0 )
			{
				iret = 109;					
			}
			else if( suberrcode.compareTo("76") == 0 )
			{
				iret = 110;					
			}
			else if( suberrcode.compareTo("77") == 0 )
			{
				iret = 111;					
			}
			else if( suberrcode.compareTo("78") == 0 )
			{
				iret = 112;					
			}
			else if( suberrcode.compareTo("79") == 0 )
			{
				iret = 113;					
			}
			else if( suberrcode.compareTo("80") == 0 )
			{
				iret = 114;					
			}
			else if( suberrcode.compareTo("81") == 0 )
			{
				iret = 115;					
			}
			else if( suberrcode.compareTo("82") == 0 )
			{
				iret = 116;					
			}
		}
		
		return (byte)iret;
	}
	
	
	/**
	 * Sends the signature after the two command bytes. Unlike the other helpers it returns only 0
	 * or 1, collapsing any nonzero device status to 1.
	 */
	public final byte startVerifySign(byte[] signp,int len)
	{
		int cmdlen = 2;
		byte[] cmd = new byte[len+256];
		

		ArrayList<Byte> nrv = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIStartVerifySign begin--");
		cmd[0] = 0x42;
		cmd[1] = 0x00;
		cmdlen = 2;
		System.arraycopy(signp, 0, cmd, cmdlen, len);
		cmdlen += len;
		if( transfer.SentRecvMSG(cmd,cmdlen,10000,nrv) != 0 )
		{
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIStartVerifySign:sent command fail");
			return 1;

		}
		else
		{
			if(nrv.get(1) == 0)
			{
				return 0;
			}
			else
			{
				Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIStartVerifySign:verifysign fail!");
			}
		}
		
		return 1;
	}
	
	/**
	 * bype becomes the third command byte. The payload copy and length follow the same rule as
	 * getDeviceCert.
	 */
	public final byte getSignData(byte bype,byte[] signdatap,int[] datalenp)
	{
		int cmdlen = 0;
		byte byterv = 1;
		byte[] cmd = new byte[3];
		int i = 0;
		

		ArrayList<Byte> nrv = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetSignData begin--");
		cmd[0] = 0x42;
		cmd[1] = 0x07;
		cmd[2] = bype;
		cmdlen = 3;
		if( transfer.SentRecvMSG(cmd,cmdlen,10000,nrv) != 0 )
		{
			byterv = 1;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--EA_RKIGetSignData:get sign data fail");				
		}
		else
		{
			byterv = nrv.get(1);
			if( byterv == 0 )
			{
				for( i = 2; i < nrv.size(); i++ )
				{
					signdatap[i-2]= nrv.get(i);
				}
			}
			datalenp[0] = nrv.size()-2;
		}
		
		return byterv;
	}

	
	/**
	 * Writes in chunks of at most 4096 bytes and flushes after each, so a 10000-byte message goes
	 * out as 4096, 4096 and 1808. Any IOException stops the loop and returns 1; otherwise it
	 * returns 0.
	 */
	public final byte sendToRkms(byte[] send,int len)
	{
		String tmp = "";
		byte rv = 0;
		
		try{
			int sent = 0;
			int writelen = 4096;
			while( len != 0 )
			{
				byte tmpbuf[] = new byte[4096];
				
				if( len <= 4096 )
					writelen = len;
				else
					writelen = 4096;
				System.arraycopy(send,sent,tmpbuf,0,writelen);
				tmp = new String(tmpbuf);
				
				outputStream.write(tmpbuf,0,writelen);
				Log.d("RKMS_Injection&Switch","1.0.6.0613--Send2RKMS:write data to stream success:"+tmp);
					             
				outputStream.flush();
				Log.d("RKMS_Injection&Switch","1.0.6.0613--Send2RKMS:flush stream success");
				
				sent += writelen;
				len -= writelen;
			}
		}catch(IOException e)
		{
			rv = 1;
			Log.d("RKMS_Injection&Switch","1.0.6.0613--Send2RKMS:an error occurs while writing to this stream");
			Log.d("RKMS_Injection&Switch","1.0.6.0613--Send2RKMS:"+e.getMessage());	      
            e.printStackTrace();
		}
		
		return rv;
	}
	
	/**
	 * Produces two uppercase hex digits for each of the first len bytes. Masking after the shift
	 * handles negative bytes: (byte)0xFF >> 4 is -1, and & 0x0F gives 15, so 0xFF becomes "FF".
	 */
	public final String bytesToHex(byte[] bytes, int len ){
        String data = "";
        for(int c=0; c<len; c++) {
        	int i=0;
        	i = (int) (bytes[c]>>4)&0x0F;
        	switch(i)
        	{
        		case 0:
        			data = data + '0';
        			break;
        			
        		case 1:
        			data = data + '1';
        			break;
        			
        		case 2:
        			data = data + '2';
        			break;
        			
        		case 3:
        			data = data + '3';
        			break;
        			
        		case 4:
        			data = data + '4';
        			break;
        			
        		case 5:
        			data = data + '5';
        			break;
        			
        		case 6:
        			data = data + '6';
        			break;
        			
        		case 7:
        			data = data + '7';
        			break;
        			
        		case 8:
        			data = data + '8';
        			break;
        			
        		case 9:
        			data = data + '9';
        			break;
        			
        		case 10:
        			data = data + 'A';
        			break;
	
        		case 11:
        			data = data + 'B';
        			break;
        			
        		case 12:
        			data = data + 'C';
        			break;
        			
        		case 13:
        			data = data + 'D';
        			break;
        			
        		case 14:
        			data = data + 'E';
        			break;
        			
        		case 15:
        			data = data + 'F';
        			break;	
        	}
        	
        	i = (int) (bytes[c]&0x0F);
        	switch(i)
        	{
        		case 0:
        			data = data + '0';
        			break;
        			
        		case 1:
        			data = data + '1';
        			break;
        			
        		case 2:
        			data = data + '2';
        			break;
        			
        		case 3:
        			data = data + '3';
        			break;
        			
        		case 4:
        			data = data + '4';
        			break;
        			
        		case 5:
        			data = data + '5';
        			break;
        			
        		case 6:
        			data = data + '6';
        			break;
        			
        		case 7:
        			data = data + '7';
        			break;
        			
        		case 8:
        			data = data + '8';
        			break;
        			
        		case 9:
        			data = data + '9';
        			break;
        			
        		case 10:
        			data = data + 'A';
        			break;
	
        		case 11:
        			data = data + 'B';
        			break;
        			
        		case 12:
        			data = data + 'C';
        			break;
        			
        		case 13:
        			data = data + 'D';
        			break;
        			
        		case 14:
        			data = data + 'E';
        			break;
        			
        		case 15:
        			data = data + 'F';
        			break;	
        	}
        	
        }
        return data;
    }	
}
