/*
 * Runs a framed, acknowledged request/response exchange over a CommunicationManagerBase, and
 * drives a file download through it. SentRecvMSG sends the request as packs via SentPack and waits
 * for an ACK or NAK pack after each. RecvMSG then collects reply packs via RecvPack, acknowledging
 * each until one ends with 0x03. Outgoing bytes go through sendData, which blocks on
 * responseSignal until onSendOK opens it. Incoming bytes arrive in onReceive and queue in
 * mDataQueue, which receiveData drains, while the etx field passes the last pack's terminator from
 * RecvPack to its callers.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.robert.comm.link.SyncQueue;

import java.util.ArrayList;
import java.util.List;

public class DataTransfer implements CommunicationCallBack, DownloadCallback {
	/**
	 * Filled by onReceive and drained byte by byte by receiveData; cleared at the start of each
	 * SentRecvMSG so stale bytes are not parsed as a reply.
	 */
	public SyncQueue<Byte> mDataQueue = new SyncQueue<Byte>();
	public CommunicationManagerBase mManager = null;
	/**
	 * Shared by sendData and EA_UNSDownload. onSendOK, onDownloadComplete or onDownloadError open
	 * it, and each waiter closes it after waking so the next wait blocks again.
	 */
	public ConditionVariable responseSignal = new ConditionVariable();
	/**
	 * Terminator of the last pack RecvPack accepted, 0x03 or 0x17; reset to 0 when RecvPack
	 * rejects it or a caller consumes it.
	 */
	public byte etx;
	public boolean downloadSuccess = false;
	public int downloadErrorCode = 0;

	public static String getLibVersion() {
		return "1.0.5.0105";
	}

	/**
	 * True only while SentRecvMSG runs; onReceive drops incoming data otherwise.
	 */
	public boolean sending = false;

	public byte SentRecvMSG(byte[] pbySndMsg, int wSndMsgLen, int retryTimes, List<Byte> pbyRcvMsg) {
		byte bRet = 0;

		// retryTimes serves as the timeout for the send waits and byte reads of the exchange, not
		// as a count.
		int timeout = retryTimes;

		Log.d("RKMS_Injection&Switch", "1.0.5.0105--clear buffer");
		mDataQueue.clear();
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--clear buffer end");

		sending = true;

		Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG begin--len=" + Integer.toString(wSndMsgLen));
		// 调用SentMSG发送数据
		if ((bRet = SentMSG(pbySndMsg, wSndMsgLen, timeout)) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG sent data fail!");
			sending = false;
			return bRet;
		}

		// RecvMSG接收响应数据
		if ((bRet = RecvMSG(pbyRcvMsg, timeout)) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG:receive data fail!");
			// Any receive failure is reported as 1, while a send failure keeps SentMSG's own code,
			// such as -117 for an empty request.
			bRet = 1;
			sending = false;
			return bRet;
		}

		sending = false;

		return bRet;
	}

	/**
	 * Appends each received pack's data to pbyRcvMsg and answers it with a 2-byte frame 0x90,
	 * 0x06, the ACK. Stops after a pack ending in 0x03, since 0x17 means more packs follow. Data
	 * already collected stays in the list if a later step fails.
	 */
	private byte RecvMSG(List<Byte> pbyRcvMsg, int retryTimes) {
		boolean blSuccess = false;
		byte bRet = 0;
		byte[] pbyTmpRcvMsg = new byte[4096];
		int wTmpRcvMsgLen[] = new int[1];
		int indexIn = 0;
			
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG begin--");
			while (!blSuccess) {
				if ((bRet = RecvPack(pbyTmpRcvMsg, wTmpRcvMsgLen, retryTimes)) != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:recieve MSG fail!");
					break;
				}
				for (indexIn = 0; indexIn < wTmpRcvMsgLen[0]; indexIn++) {
					pbyRcvMsg.add(pbyTmpRcvMsg[indexIn]);
				}
				// send the ACK to server
				byte[] pbySndMsg = new byte[2048];
				Log.d("RKMS_Injection&Switch",
						"1.0.5.0105--SentNACK begin--flag(0x06-ACK;0x15-NAK):" + Integer.toHexString(0x06));
				pbySndMsg[0] = (byte) 0x90;
				pbySndMsg[1] = 0x06;
				// The ACK goes out as frame number 1 with a fixed 10 000 wait, regardless of the
				// caller's timeout.
				if ((bRet = SentPack((short) 1, pbySndMsg, 2, (byte) 0x03, 10 * 1000)) != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentNACK:sent NACK fail!");
					bRet = 1;
				}
				if (bRet != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:sent NACK fail!");
					break;
				} else {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:send nack ok");
					if (etx == 0x03) {
						blSuccess = true;
						Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:done");
					} else {
						etx = 0;
					}
				}
			}
		return bRet;
	}

	/**
	 * Sends the message in packs of at most 1016 bytes, marking all but the last with 0x17 and the
	 * last with 0x03. For example, 2500 bytes go as 1016, 1016 and 468 with pack IDs 1, 2, 3. Each
	 * pack must be answered by a 2-byte pack ending in 0x03 whose bytes are 0x90 and then 0x06
	 * (ACK, advance) or 0x15 (NAK, resend).
	 */
	private byte SentMSG(byte[] byteSndMsg, int dwSndMsgLen, int retryTimes) {
		byte bRet = 0;
		int wSendBytes;
		int index = 0;
		byte[] byteSendingMsg = new byte[1016];
		short wPackID = 1;
		// resends still allowed for the current pack after a NAK
		int resendLeft = 3;

		int sndDataLeft = dwSndMsgLen;

		Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG begin--");

		if (byteSndMsg == null || dwSndMsgLen == 0) {
			return -117;
		}

		byte bLastPack = 0x03;

		boolean bSendSuccess = true;

		while (sndDataLeft != 0) {
			if (sndDataLeft > 1016) {
				wSendBytes = 1016;
				bLastPack = 0x17;
			} else {
				wSendBytes = sndDataLeft;
				bLastPack = 0x03;
			}

			System.arraycopy(byteSndMsg, index, byteSendingMsg, 0, wSendBytes);

			if (SentPack(wPackID, byteSendingMsg, wSendBytes, bLastPack, retryTimes) == 0) {
				Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:send pack done");
				byte[] rcvData = new byte[2048];
				int[] wRcvedLen = new int[1];

				Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack begin----");
				if (RecvPack(rcvData, wRcvedLen, 10 * 1000) != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--get NACK fail!");
					bRet = 1;
				} else {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:RecvNack success");
					if (etx != 0x03) {
						Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the etx is wrong when recieve nack!");
						bRet = 1;
					} else {
						etx = 0;
						Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the etx is right when recieve nack!");
						if (wRcvedLen[0] != 2) {
							Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the length of nack is wrong!");
							bRet = 1;
						} else {
							Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the length of nack is right!");
							if (rcvData[0] != (byte) 0x90) {
								bRet = 1;
								Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the nack is wrong!");
							} else {
								Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the nack is right!");
								if (rcvData[1] != 0x06) {
									if (rcvData[1] != 0x15) {
										bRet = 1;
										Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:recieve error!");
									} else {
										bRet = 0x15;
										Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:NAK!");
									}

								} else {
									Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:ACK!");
									bRet = 0;
								}
							}

						}
					}

				}

				if (bRet != 0x00) {
					if (bRet == 0x15) {
						// Each NAK decrements resendLeft, so a pack is resent at most three times
						// under the same pack ID, and a fourth NAK ends the exchange.
						if ((--resendLeft) < 0) {
							bSendSuccess = false;
							Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:recv nack fail");
							bRet = 1;
							break; // 跳出后直接结束通讯
						} else {
							Log.d("RKMS_Injection&Switch", "1.0.5.0105--resend");
							continue;
						}
					} else {
						bSendSuccess = false;
						Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:recv nack fail");
						bRet = 0;
						break; // 跳出后直接结束通讯
					}
				} else {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:recv nack success");
					// Only an ACK advances the source offset and pack ID and restores the resend
					// allowance for the next pack.
					index += wSendBytes;
					sndDataLeft -= wSendBytes;
					wPackID++;
					resendLeft = 3;
				}
			} else {
				bRet = 1;
				bSendSuccess = false;
				Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:send pack fail");
				break;
			}
		}

		// Every break clears bSendSuccess, so every early exit returns 1.
		if (!bSendSuccess) {
			bRet = 1;
		}
		return bRet;
	}

	/**
	 * Reads one frame: 0x02, 0x01, two frame-number bytes (read but not checked), two length
	 * bytes, the data, an LRC byte, and a terminator of 0x03 or 0x17. The LRC must equal the XOR
	 * of both length bytes and all data bytes. Returns 0 with the data in rcvData and its length
	 * in wRcvedLen[0], otherwise 1.
	 */
	public final byte RecvPack(byte[] rcvData, int[] wRcvedLen, int timeout) {
		byte bRet = 0;
		byte[] buffer = new byte[4096];
		byte[] etxdata = new byte[1];
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack begin---");
		if (this.receiveData(buffer, 1, timeout) != 0 || buffer[0] != 0x02) {
			bRet = 1;
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get STX fail");
		} else if (this.receiveData(buffer, 1, timeout) != 0 || buffer[0] != 0x01) {
			bRet = 1;
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get version fail");
		} else if (this.receiveData(buffer, 2, timeout) != 0) {
			bRet = 1;
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get frame No fail");
		} else if (this.receiveData(buffer, 2, timeout) != 0) {
			bRet = 1;
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get data fiel length fail");
		} else {
			// The two nibble terms add up to the unsigned second byte, so bytes 0x01, 0x2C give
			// 256 + 12 + 32 = 300. A first byte of 0x80 or more is signed and yields a negative
			// length, which is rejected below.
			wRcvedLen[0] = buffer[0] * 256 + (buffer[1] & 0x0F) + ((buffer[1] >> 4) & 0x0F) * 16;
			byte bLrc = (byte) (buffer[0] ^ buffer[1]);
			// The length must fit both the 4096-byte work buffer and the caller's rcvData.
			if (wRcvedLen[0] < 0 || wRcvedLen[0] > buffer.length || wRcvedLen[0] > rcvData.length) {
				bRet = 1;
				wRcvedLen[0] = 0;
				Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:data fiel length is wrong");
			} else if (this.receiveData(buffer, wRcvedLen[0], timeout) != 0) {
				bRet = 1;
				Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get data fiel fail");
			} else {
				bLrc = (byte) (bLrc ^ calcLrc(buffer, wRcvedLen[0]));
				if (this.receiveData(etxdata, 1, timeout) != 0 || etxdata[0] != bLrc) {
					bRet = 1;
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:lrc fail");
				} else {
					System.arraycopy(buffer, 0, rcvData, 0, wRcvedLen[0]);
					if (this.receiveData(etxdata, 1, timeout) != 0) {
						bRet = 1;
						Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get etx fail");
					} else {
						etx = etxdata[0];
						if (etx != 0x03 && etx != 0x17) {
							bRet = 1;
							etx = 0;
							Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:etx is wrong!");
						}
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Builds the frame layout RecvPack parses, writing frame number and length big-endian, and
	 * hands it to sendData in one call. For data 0x90, 0x06 the length bytes are 0x00, 0x02 and
	 * the LRC is 0x02 ^ 0x90 ^ 0x06 = 0x94. wLen above 4088 does not fit the 4096-byte buffer with
	 * its 8 framing bytes.
	 */
	public final byte SentPack(short wFrameNo, byte[] byteSndBuf, int wLen, byte bETX,
			int retryTime) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentPack begin--");
		byte bRet = 0;
		int i = 0;
		byte[] sendData = new byte[4096];

		if (byteSndBuf == null) {
			return 1;
		} else {

			// send frame header
			sendData[i] = 0x02;
			i++;

			// send version
			sendData[i] = 0x01;
			i++;

			// send frame sequence number
			sendData[i] = (byte) (wFrameNo / 256);
			i++;
			sendData[i] = (byte) (wFrameNo % 256);
			i++;

			// send data field length
			sendData[i] = (byte) (wLen / 256);
			i++;
			sendData[i] = (byte) (wLen % 256);
			i++;

			byte byteLrc = (byte) (sendData[i - 1] ^ sendData[i - 2]);

			// send data field
			System.arraycopy(byteSndBuf, 0, sendData, i, wLen);
			i += wLen;
			byte bTemp = calcLrc(byteSndBuf, wLen);
			byteLrc = (byte) (byteLrc ^ bTemp);
			sendData[i] = byteLrc;
			i++;

			// send ETX
			sendData[i] = bETX;
			i++;

			if (sendData(sendData, i, retryTime) != 0) {
				bRet = 1;
			}
		}

		if (bRet != 0) {
			bRet = 1;
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentPack:send pack fail!");
		}

		return bRet;
	}

	/**
	 * XOR of the first wLen bytes. For wLen 0 or 1 it returns byteData[0], so the array needs at
	 * least one element.
	 */
	public final byte calcLrc(byte[] byteData, int wLen) {
		byte bLrc = byteData[0];
		if (wLen >= 2) {
			for (int i = 1; i < wLen; i++) {
				bLrc = (byte) (bLrc ^ byteData[i]);
			}
		}
		return bLrc;
	}

	/**
	 * Passes the bytes to exchangeData with this as callback, then waits up to timeout
	 * milliseconds for onSendOK. responseSignal is closed on both paths so the next send waits
	 * afresh.
	 */
	private byte sendData(byte[] sendData, int sendLen, int retryTimes) {
		boolean blRet = true;
		long timeout = retryTimes;

		Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:sent data by bluetooth-----");
		ArrayList<Byte> listSndData = new ArrayList<Byte>();
		for (int i = 0; i < sendLen; i++) {
			listSndData.add(Byte.valueOf(sendData[i]));
		}

		int ret = 0;

		if (mManager == null) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:mManager == null");
			blRet = false;
		} else {
			ret = mManager.exchangeData(listSndData, timeout, this);
			if (ret != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.5.0105sent data fail");
				blRet = false;
			} else {
				if (responseSignal.block(timeout)) {
					responseSignal.close();
				} else {
					Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:sent data timeout");
					responseSignal.close();
					blRet = false;
				}
			}
		}

		if (blRet) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Takes recvLen bytes from mDataQueue, waiting up to timeOut for each. A null from the queue
	 * stops the read with 1, and a recvLen of 0 succeeds without reading.
	 */
	public final byte receiveData(byte[] recvbuf, int recvLen, int timeOut) {
		byte bRet = 0;
		String strLog = "";
		if (recvbuf == null || recvbuf.length <= 0) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:RecvBuf is null");
			bRet = 1;
		} else if (recvLen < 0 || recvLen > recvbuf.length) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:recvLen is out of range");
			bRet = 1;
		} else {
			for (int i = 0; i < recvLen; i++) {
				if (mDataQueue != null) {
					Byte tmp = mDataQueue.decrease(timeOut);
					if (tmp != null) {
						recvbuf[i] = tmp.byteValue();
						strLog += Integer.toHexString(recvbuf[i] & 0xFF) + ",";
					} else {
						bRet = 1;
						break;
					}
				}
			}
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:the getting data:" + strLog + "recvlen:" + Integer.toString(recvLen));

		}
		return bRet;
	}

	/**
	 * Blocks with no time limit until onDownloadComplete or onDownloadError opens responseSignal;
	 * the error code is returned cut to its low byte.
	 */
	public byte EA_UNSDownload(String url) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--EA_UNSDSownload begin----");

		downloadSuccess = false;
		mManager.downLoad(url, this);

		// wait for onDownloadComplete or onDownloadError
		responseSignal.block();

		if (!downloadSuccess) {
			Log.d("RKMS_Injection&Switch", "1.0.5.0105--EA_UNSDSownload:UNS file download fail;error code" + Integer.toString(downloadErrorCode));
			responseSignal.close();
			return (byte) downloadErrorCode;
		} else {
			responseSignal.close();
		}
		return 0;
	}

	@Override
	public void onReceive(byte[] receiveData) {
		if (receiveData == null || receiveData.length == 0) {
			return;
		}
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onReceive begin------bSend:"+sending);
		// Data arriving outside SentRecvMSG is discarded so it cannot be taken for a later reply.
		if (!sending) {
			return;
		}
		String strTmp = "";
		for (int i = 0; i < receiveData.length; i++) {
			strTmp += Integer.toHexString(receiveData[i] & 0xFF) + ",";
			mDataQueue.increase(receiveData[i]);
		}
		Log.d("trace_11", "recv:"+strTmp);
	}

	@Override
	public void onSendOK() {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--Send Command OK");
		responseSignal.open();
	}

	@Override
	public void onError(int errorcode, String reason) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onError--code:" + Integer.toString(errorcode) + reason);
	}

	@Override
	public void onProgress(byte[] receiveData) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onProgress---");
	}

	@Override
	public void onTimeout() {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onTimeout----");
	}

	@Override
	public void onDownloadProgress(int iPercent, int iTotal) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadProgress");
	}

	@Override
	public void onDownloadComplete() {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadComplete");
		downloadSuccess = true;
		responseSignal.open();
	}

	@Override
	public void onDownloadError(int iErrorCode) {
		Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadError");
		downloadErrorCode = iErrorCode;
		responseSignal.open();
	}
}
