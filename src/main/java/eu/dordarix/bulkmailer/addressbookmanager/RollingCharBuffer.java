package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.IOException;
import java.io.Reader;

/**
 * This class allows to read a character stream character by character.<br>
 * Usage is simple: feed the buffer (appendChars()), check the buffer (get()), and finally empty considered characters (dropChars()).
 *
 */
public class RollingCharBuffer {

  /**
   * Circular storage: unread chars start at cursorPos and run for charsInBuffer chars, wrapping
   * from the array end to index 0.
   */
  char[] internalBuffer;
  int cursorPos = 0;
  int charsInBuffer = 0;

  /**
   * Creates a new buffer of desired size.
   * @param capacity Capacity of buffer.
   */
  public RollingCharBuffer(int capacity) {
    this.internalBuffer = new char[capacity];
  }

  /**
   * Returns the desired char of buffer. First char position is 0.
   * @param i Desired char position in buffer. Buffer position 0 is the very first unread char.
   * @return char N°i of the buffer.
   */
  public char get(int i) throws IOException {
    // i counts from the oldest unread char, and a real index past the array end wraps once. With
    // capacity 8, cursorPos 6 and i 3, this reads index 1.
    if (i>=this.charsInBuffer)
      throw new IOException("Attempted to read past buffer.");
    int realPos = i + this.cursorPos;
    if (realPos >= this.internalBuffer.length)
      realPos -= this.internalBuffer.length;
    return this.internalBuffer[realPos];
  }

  /**
   * Removes N characters from buffer's beginning,
   * allowing new characters to be read.
   * @param numChars Number of characters to remove.
   */
  public void dropChars(int numChars) throws IOException {
    if (numChars > this.charsInBuffer) {
      throw new IOException("Attempted to drop characters past the end of the buffer.");
    }
    // charsInBuffer cannot go negative because of the check above.
    this.charsInBuffer -= numChars;
    this.cursorPos += numChars;
    if (this.cursorPos >= this.internalBuffer.length)
      this.cursorPos -= this.internalBuffer.length;
  }

  /**
   * Appends characters to end of buffer. The quantity of appended
   * characters depends on buffer space. It appends until there is no
   * more space.
   * @param reader Character stream.
   */
  public void appendChars(Reader reader) throws IOException {
    int startFreeBlock1, freeBlock1Length, startFreeBlock2, freeBlock2Length;

    // When the unread chars wrap, the free space is one block between their end and cursorPos.
    // With capacity 8, cursorPos 6 and 4 chars, it starts at 2 with length 4. Otherwise the free
    // space is the array tail plus the head before cursorPos.
    if (this.cursorPos+this.charsInBuffer > this.internalBuffer.length) {
      startFreeBlock1 = this.cursorPos + this.charsInBuffer - this.internalBuffer.length;
      freeBlock1Length = this.internalBuffer.length - this.charsInBuffer;
      startFreeBlock2 = 0;
      freeBlock2Length = 0;
    } else {
      startFreeBlock1 = this.cursorPos + this.charsInBuffer;
      freeBlock1Length = this.internalBuffer.length - (this.cursorPos + this.charsInBuffer);
      startFreeBlock2 = 0;
      freeBlock2Length = this.cursorPos;
    }
    // If the tail is full, the head block becomes the only read target.
    if (freeBlock1Length==0) {
      startFreeBlock1 = startFreeBlock2;
      freeBlock1Length = freeBlock2Length;
      freeBlock2Length = 0;
    }
    if (freeBlock1Length > 0) {
      // read may return fewer chars than asked, or -1 at end of stream, which adds nothing. The
      // buffer may not be full afterwards.
      int result = reader.read(this.internalBuffer, startFreeBlock1, freeBlock1Length);
      if (result >= 0) this.charsInBuffer += result;
      // After a short read the head block would leave a gap, so it waits for the next call.
      if (result < freeBlock1Length) freeBlock2Length = 0;
    }
    if (freeBlock2Length > 0) {
      int result = reader.read(this.internalBuffer, startFreeBlock2, freeBlock2Length);
      if (result >= 0) this.charsInBuffer += result;
    }
  }

  /**
   * Creates a string from buffer and returns it.<br>
   * The given offset allows to choose the first character to copy.<br>
   * The count parameter controls the size of returned string.<br>
   * The fact that buffer is a rolling array does not allows to use a simpler String contructor...
   * @param offset Offset from beginning of buffer.
   * @param count String Length.
   * @return A String object.
   */
  public String createString(int offset, int count) throws IOException{
    if (count > this.charsInBuffer)
      throw new IOException("Attempted to read characters past the end of the buffer.");
    int chunk1Start, chunk1Length, chunk2Start, chunk2Length;

    // Splits the range across the wrap point. With capacity 8, cursorPos 6 and 4 chars, chunk1
    // covers 6-7 and chunk2 starts at 0. Offset 1 with count 3 yields index 7, then 0-1.
    if (this.cursorPos+this.charsInBuffer > this.internalBuffer.length) {
      chunk1Start = this.cursorPos;
      chunk1Length = this.internalBuffer.length - this.cursorPos;
      chunk2Start = 0;
      chunk2Length = this.cursorPos + this.charsInBuffer - this.internalBuffer.length;
    } else {
      chunk1Start = this.cursorPos;
      chunk1Length = this.charsInBuffer;
      chunk2Start = 0;
      chunk2Length = 0;
    }
    // An offset past the wrap point starts inside the head chunk.
    if (offset > chunk1Length) {
      chunk2Start = offset - chunk1Length;
      offset = chunk1Length;
    }
    if (count>chunk1Length-offset) {
      chunk2Length = count + offset - chunk1Length;
      chunk1Length -= offset;
      chunk1Start += offset;
    } else {
      chunk1Length = count;
      chunk1Start += offset;
      chunk2Length = 0;
    }
    String s1 = new String(this.internalBuffer, chunk1Start, chunk1Length);
    if (chunk2Length > 0) {
      String s2 = new String(this.internalBuffer, chunk2Start, chunk2Length);
      return s1+s2;
    } else {
      return s1;
    }
  }

  /**
   * Returns buffer filling.
   * @return number of chars in buffer.
   */
  public int getCount() {
    return this.charsInBuffer;
  }

}
