package app.audio;

/**
 * SignalDecoder transforms an incoming bitstream into bytes.
 *
 */
public final class SignalDecoder {

  /**
   * SignalDecoder is in one of three states: idle, reading preamble, or reading data.
   */
  public enum DecoderState {
    IDLE, PREAMBLE, DATA;
  }

  // Fields
  public DecoderConfig.FrameMode mode;
  public DecoderState state;

  /**
   * Two 2048-byte buffers alternate. Bits go into currentBuffer, and at the end of a frame the
   * filled buffer becomes previousBuffer, with its length in savedLength.
   */
  public byte[] bufferA;
  public byte[] bufferB;
  public byte[] currentBuffer;
  public byte[] previousBuffer;
  public int byteIndex;
  public int savedLength;
  /**
   * Marks the next bit to write, most significant bit first. A value of 0x80 means a new byte
   * starts.
   */
  public byte bitMask;

  /**
   * Set once a frame's buffers have been swapped. Only entering PREAMBLE clears it, so each frame
   * swaps at most once.
   */
  public boolean bufferSwapped;
  public int preambleLength;
  public int silenceLength;
  public Segment[] segments;

  public int sampleRate;
  public double samplesPerBit;
  public boolean lastBit;
  public double quarterBitLength, minBitLength, sixTenthsBitLength, threeQuartersBitLength;
  public double oneAndQuarterBitLength, oneAndThreeQuartersBitLength, twoAndQuarterBitLength;
  public double sixBitLength;

  /**
   * Constructor.
   *
   * @param mode
   *            the frame mode of the decoder.
   * @param sampleRate
   *            the input sample rate.
   * @param baudRate
   *            when 16000, used instead of 44100 to compute the samples per bit
   * @param segments
   *            not stored; the segments field starts out null
   */
  public SignalDecoder(DecoderConfig.FrameMode mode, int sampleRate, int baudRate,
                       Segment[] segments) {
    state = DecoderState.IDLE;
    bufferA = new byte[2048];
    bufferB = new byte[2048];
    currentBuffer = bufferA;
    previousBuffer = null;
    byteIndex = 0;
    savedLength = 0;
    bitMask = (byte) 0x0080;
    bufferSwapped = false;

    preambleLength = 0;
    silenceLength = 0;
    // The segments argument is not kept. While segments is null, the LENGTH-mode checks in
    // processBit do nothing.
    this.segments = null;

    this.mode = mode;
    this.sampleRate = sampleRate;

    // Example: a sample rate of 22050 gives 2.0 samples per bit, so minBitLength is 0.8 and
    // sixBitLength is 12.0.
    samplesPerBit = 44100d / (double)this.sampleRate;
    updateThresholds();

    // Here the thresholds are recomputed from 16000 instead of 44100; a 16000 Hz input then gives
    // 1.0 sample per bit.
    if (baudRate == 16000) {
      samplesPerBit = (double)baudRate / (double)this.sampleRate;
      updateThresholds();
    }

    // reset() allocates new buffers, replacing the ones created above.
    reset();
  }

  /**
   * Processes a bit.
   *
   * @param bit
   *            the bit to read.
   */
  public final void processBit(byte bit) {

    if (bit == 0) {
      // A value other than 0 or 1 leaves the bit unchanged but still advances the mask.
      this.currentBuffer[this.byteIndex] &= ~this.bitMask;
    } else if (bit == 1) {
      this.currentBuffer[this.byteIndex] |= this.bitMask;
    }

    // bitMask is a signed byte, so 0x80 shifts to 0xC0 through sign extension. Masking with 0x7F
    // turns that into 0x40, leaving a single bit set.
    this.bitMask >>= 1;
    this.bitMask &= 0x7F;

    // lastBit is false while the first byte fills and true during the second byte. Later bytes
    // leave it as it is.
    if (this.byteIndex < 2) {
      if (this.byteIndex == 0) {
        this.lastBit = false;
      } else if (this.byteIndex == 1) {
        this.lastBit = true;
      }
    }

    if (this.bitMask == 0) {
      //get ready to read the next byte
      this.bitMask = (byte) 0x80;
      // byteIndex stops at 2047, so the 2048-byte buffer never overflows; any extra bytes
      // overwrite the last slot.
      if (this.byteIndex < 2047) {
        this.byteIndex += 1;
      }

      // In LENGTH mode, a complete byte is checked for header, preamble or command complete
      if (this.mode != DecoderConfig.FrameMode.SILENCE && this.mode == DecoderConfig.FrameMode.LENGTH) {
        if (this.segments != null) {
          int value = (this.currentBuffer[0] & 0xFF);
          if (this.byteIndex == 1) {
            // Check for command header
            Boolean foundHeader = false;
            for (int i = 0; i < segments.length; i++) {
              if (value == 0) {
                silenceLength = 0;
                foundHeader = true;
                break;
              }
            }

            // If no header found, return to IDLE
            if (! foundHeader) {
              this.switchState(DecoderState.IDLE);
            }
          } else if (this.byteIndex == 4) {
            // Confirm correct preamble
            for (int i = 0; i < segments.length; i++) {
              if (value == 0) {
                preambleLength = 0;
                break;
              }
            }
          } else if (this.byteIndex > 4) {
            // Check for command complete
            if (this.byteIndex >= silenceLength + preambleLength) {
              //Completed command detected, switch to IDLE, switch buffer pointers
              this.switchState(DecoderState.IDLE);
              // After the swap, previousBuffer holds the finished command and savedLength is
              // silenceLength + preambleLength bytes.
              if (! this.bufferSwapped) {
                if (this.currentBuffer == this.bufferA) {
                  this.currentBuffer = this.bufferB;
                  this.previousBuffer = this.bufferA;
                } else {
                  this.currentBuffer = this.bufferA;
                  this.previousBuffer = this.bufferB;
                }
                this.bufferSwapped = true;
                this.savedLength = silenceLength + preambleLength;
                this.byteIndex = 0;
                this.bitMask = (byte) 0x0080;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Switches to a given decoder state.
   *
   * @param newState
   *            the new decoder state to switch to.
   */
  public final void switchState(DecoderState newState) {
    // Nothing is reset when the requested state equals the current one.
    DecoderState previousState = this.state;
    if (newState != previousState) {
      this.state = newState;
      if (this.state == DecoderState.IDLE) {
        // if in SILENCE mode, and end of DATA detected, store index and switch buffer
        if (this.mode == DecoderConfig.FrameMode.SILENCE
                && previousState == DecoderState.DATA) {
          // end of data detected
          if (! this.bufferSwapped) {
            //switch the buffers
            if (this.currentBuffer == this.bufferA) {
              this.currentBuffer = this.bufferB;
              this.previousBuffer = this.bufferA;
            } else {
              this.currentBuffer = this.bufferA;
              this.previousBuffer = this.bufferB;
            }

            this.bufferSwapped = true;
            // savedLength counts only complete bytes; a partly filled byte is dropped.
            this.savedLength = this.byteIndex;
            this.byteIndex = 0;
            this.bitMask = (byte)0x0080;
          }
        }
        // Every entry into IDLE restarts writing at the start of a byte in the current buffer.
        this.byteIndex = 0;
        this.bitMask = (byte) 0x0080;
      } else if (this.state == DecoderState.PREAMBLE) {
        // Clearing bufferSwapped here lets the next frame swap buffers again.
        this.bufferSwapped = false;
        this.preambleLength = 0;
        this.silenceLength = 0;
        this.byteIndex = 0;
        this.bitMask = (byte) 0x0080;
      } else if (this.state == DecoderState.DATA) {
        this.lastBit = false;
      }
    }

    if (previousState != this.state
            && (previousState != DecoderState.IDLE || this.state != DecoderState.PREAMBLE)
            && previousState == DecoderState.PREAMBLE) {
      DecoderState nextState = DecoderState.DATA;
    }
  }

  /**
   * Get the samples per bit for the decoder
   *
   * @return the samples per bit
   */
  public double getSamplesPerBit() {
    return samplesPerBit;
  }

  /**
   * Get the buffer swapped value
   *
   * @return the current status of the decoder, buffer swapped or not swapped
   */
  public boolean isBufferSwapped() {
    return bufferSwapped;
  }

  /**
   * Get the sample rate
   *
   * @return the sample rate
   */
  public int getSampleRate() {
    return sampleRate;
  }

  /**
   * Gets the current decoder state.
   *
   * @return the current decoder state.
   */
  public DecoderState getState() {
    return this.state;
  }


  /**
   * Gets the min bit length.
   *
   * @return the min bit length.
   */
  public double getMinBitLength() {
    return minBitLength;
  }

  /**
   * Gets the six tenths bit length.
   *
   * @return the six tenths bit length.
   */
  public double getSixTenthsBitLength() {
    return sixTenthsBitLength;
  }

  /**
   * Gets the one and a quarter bit length.
   *
   * @return the one and a quarter bit length.
   */
  public double getOneAndQuarterBitLength() {
    return oneAndQuarterBitLength;
  }

  /**
   * Gets the one and three quarter bit length.
   *
   * @return the one and three quarter bit length.
   */
  public double getOneAndThreeQuartersBitLength() {
    return oneAndThreeQuartersBitLength;
  }

  /**
   * Gets the six bit length.
   *
   * @return the six bit length.
   */
  public double getSixBitLength() {
    return sixBitLength;
  }

  /**
   * Resets the signal decoder. Indices and flags are set back to initial values.
   */
  public void reset() {
    // New arrays are allocated, so a reference to previousBuffer taken earlier keeps its old
    // contents.
    this.state = DecoderState.IDLE;
    this.bufferA = new byte[2048];
    this.bufferB = new byte[2048];
    this.currentBuffer = this.bufferA;
    this.previousBuffer = null;
    this.byteIndex = 0;
    this.savedLength = 0;
    this.bitMask = (byte) 0x80;
    this.bufferSwapped = false;
    this.preambleLength = 0;
    this.silenceLength = 0;
    this.lastBit = false;
  }

  /**
   * Updates decoding thresholds.
   */
  public final void updateThresholds() {
    // Set bit thresholds
    this.quarterBitLength = samplesPerBit / 4;
    // Every threshold is a fixed multiple of samplesPerBit, so this must run again whenever
    // samplesPerBit changes. For example, 1.0 gives 0.25, 0.4, 0.6, 0.75, 1.25, 1.75, 2.25 and
    // 6.0.
    this.minBitLength = samplesPerBit * 0.4;
    this.sixTenthsBitLength = samplesPerBit * 0.6;
    this.threeQuartersBitLength = samplesPerBit * 0.75;
    this.oneAndQuarterBitLength = samplesPerBit * 1.25;
    this.oneAndThreeQuartersBitLength = samplesPerBit * 1.75;
    this.twoAndQuarterBitLength = samplesPerBit * 2.25;
    this.sixBitLength = samplesPerBit * 6.0;
  }
}
