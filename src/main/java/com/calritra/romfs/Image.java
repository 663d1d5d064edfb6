package com.calritra.romfs;

import java.io.IOException;
import java.io.OutputStream;

/** Represents a file system image. */
public class Image {
    public static final int LITTLE_ENDIAN = 0;
    public static final int BIG_ENDIAN = 1;
    
    
    /**
     * Either LITTLE_ENDIAN or BIG_ENDIAN. Any value other than BIG_ENDIAN is written least
     * significant byte first.
     */
    private int targetByteOrder;
    private byte[] bytes;
    /**
     * Next free position in bytes while the image is laid out. processEntries advances it past
     * each directory's entry block and each file's data.
     */
    private int offset;
    
    
    /**
     * The 16-bit type field uses bit 0 for directory versus regular file and bit 1 to mark the
     * last entry of a directory.
     */
    static final int FS_MASK_TYPE = 1;
    static final int FS_DIR_TYPE = 1;
    static final int FS_REG_TYPE = 0;
    static final int FS_MASK_LAST = 2;
    static final int FS_IS_LAST = 2;
    static final int FS_NOT_LAST = 0;
    /**
     * Each record holds a data offset, a name offset and a size (32 bits each), then a name length
     * and a type (16 bits each).
     */
    static final int SIZEOF_DIR_ENTRY = 16;
    
    
    /** Constructs an Image. */
    Image(Tree root, int targetByteOrder) {
        String imageName = "/"; // May customize here

        this.targetByteOrder = targetByteOrder;
    
        // The following code determines the offset of the first directory
        // entry. It assumes that the directory precedes the file contents 
        // in the image.
        offset = align32(SIZEOF_DIR_ENTRY+imageName.length()+1);
        
        
        // With the name "/" the root header takes 16 + 1 + 1 = 18 bytes, padded to 20, so the
        // root's entries start at 20. treeSize covers everything after that header.
        int treeSize_plus_offs = offset + treeSize(root);
        System.err.println("size = " + treeSize_plus_offs);
        
        // Allocate memory for the entire file system tree,
        // including file contents.
        bytes = new byte[treeSize_plus_offs];
        
        
        // Init to zero
        for( int i=0; i<bytes.length; i++ )
        {
        	bytes[i] = 0;
        }
        
        
        // Process the root directory.        
        write32(0, offset); // Byte 0-3 = offset to first directory entry
        write32(4, SIZEOF_DIR_ENTRY); // Byte 4-7 = offset to the name
        // This is the unpadded total of the root's records and names, not align32 of it.
        write32(8, dirSize(root)); // Byte 8-11 = file size (directory entries only, used to compute offsets for last 
                                // entry
        write16(12, imageName.length()); // Byte 12-13 = length of the file name
        // The root has no siblings, so it is flagged both as a directory and as the last entry.
        write16(14, FS_DIR_TYPE | FS_IS_LAST); // Byte 14-15 = file type 
        writeString(16, imageName); // File name starting at byte 16
        
        
        // Process all the entries in the root directory
        processEntries(root);
    }
    
    /** Writes this Image in binary format. */
    public void writeB(OutputStream os) {
        try {
            os.write(bytes);
        }
        catch(IOException e) {
            System.err.println("Could not write to " + os);
            // A write failure ends the process with status 1 instead of throwing.
            System.exit(1);
        }
    }
    
    /** Writes this Image as a compilable C array. */
    public void writeC(String prefix, OutputStream os)
    {
        final char [] hexCharacters = {'0','1','2','3','4','5','6','7',
                                       '8','9','A','B','C','D','E','F'};
        
        try {
            // Write prefix

            os.write((prefix+"{\n").getBytes());
            
            // Write first data element
            
            int val_hi;
            int val_lo;
            
            // Masking before shifting keeps the sign bits of a negative byte out of the digit
            // index. For example, byte -1 gives digits F and F.
            val_hi = ((bytes[0] & 0x000000F0) >>> 4);
            val_lo = ((bytes[0] & 0x0000000F));
            
            os.write("0x".getBytes());
            os.write(hexCharacters[val_hi]);
            os.write(hexCharacters[val_lo]);
            
            
            // Write remaining data elements
                            
            for (int i = 1; i < bytes.length ; ++i)
            {               	
            	// A comma precedes every element after the first. A newline before indices 16, 32,
            	// ... puts 16 bytes on each line.
            	os.write(",".getBytes());
            	
            	if( (i % 16) == 0 )
            	{
                    os.write("\n".getBytes());
            	}
            	
                val_hi = ((bytes[i] & 0x000000F0) >>> 4);
                val_lo = ((bytes[i] & 0x0000000F));           
            	
                os.write("0x".getBytes());
            	os.write(hexCharacters[val_hi]);
            	os.write(hexCharacters[val_lo]);
            }
            
            
            // Write postfix
            
            os.write("};\n".getBytes());
        } catch(IOException e) {
            System.err.println("Could not write to " + os);
            System.exit(1);
        }
    }    
    
    /** Processes all the directory entries in a directory. */
    private void processEntries(Tree t) {
        // A directory's block is its 16-byte records followed by the packed zero-terminated names.
        // File data and subdirectory blocks then follow in child order, depth first. On entry,
        // offset must point where this block belongs.
        Tree[] children = t.getChildren();
        
        int thisDirOffset = offset; // Offset to the entries in this directory
        // Names start right after the records. For example, with 3 children they begin 48 bytes
        // into the block.
        int nameOffset = offset + SIZEOF_DIR_ENTRY * (children.length);
        // This must match the align32(dirSize) that treeSize counts, or the writes run past the
        // end of bytes.
        offset += align32(dirSize(t)); // Increment 'offset' so that file data can be located after all dir entries

        for (int i=0; i < children.length; i++) {
            String name = children[i].getName();

            byte fileType = 0;

            // This must be written before the file data or the recursive call moves offset. For a
            // subdirectory, it is where that subdirectory's records begin.
            write32(thisDirOffset, offset); // First word of the entry is the (32-bit aligned) position of the file
            thisDirOffset += 4;
            write32(thisDirOffset, nameOffset); // Second word is the name offset
            thisDirOffset += 4;
            
            if (children[i].isFile()) {
                int size = children[i].getFileSize();
                write32(thisDirOffset, size);

                writeBytes(offset, children[i].getFileContents());
                offset += align32(size);
                fileType += FS_REG_TYPE;
            }
            else {
                // As for the root, a directory's size field is its unpadded block size.
                write32(thisDirOffset, dirSize(children[i])); // Total size of entries in the directory
                processEntries(children[i]);
                fileType += FS_DIR_TYPE;
            }
            
            thisDirOffset += 4;
            write16(thisDirOffset, name.getBytes().length);
            thisDirOffset += 2;
            // Only the final child carries FS_IS_LAST, which marks where the directory's records
            // end.
            if (i + 1 == children.length) {
                // Last entry in this directory.
                fileType += FS_IS_LAST;
            }
            write16(thisDirOffset, fileType);
            thisDirOffset += 2;
            writeString(nameOffset, name);
            // The +1 skips the zero terminator. Names are packed with no padding between them.
            nameOffset += name.getBytes().length + 1;
        }
    }
    
    
    /** Writes a 32-bit quantity in the target byte order. */
    private void write32(int offset, int data) {
        // For example, 0x12345678 is written as 12 34 56 78 big-endian and as 78 56 34 12
        // otherwise.
        if (targetByteOrder == BIG_ENDIAN)
        {
        	bytes[offset + 0] = (byte)((data & 0xFF000000) >>> 24);
            bytes[offset + 1] = (byte)((data & 0x00FF0000) >>> 16);
            bytes[offset + 2] = (byte)((data & 0x0000FF00) >>> 8);
            bytes[offset + 3] = (byte)((data & 0x000000FF) >>> 0);
        }
        else
        {
        	bytes[offset + 0] = (byte)((data & 0x000000FF) >>> 0);
            bytes[offset + 1] = (byte)((data & 0x0000FF00) >>> 8);
            bytes[offset + 2] = (byte)((data & 0x00FF0000) >>> 16);
            bytes[offset + 3] = (byte)((data & 0xFF000000) >>> 24);
        }
    }    

    
    /** Writes a 16-bit quantity in the target byte order. */
    private void write16(int offset, int data) {
        // Only the low 16 bits of data are stored, and higher bits are dropped.
        if (targetByteOrder == BIG_ENDIAN)
        {
        	bytes[offset + 0] = (byte)((data & 0xFF00) >>> 8);
            bytes[offset + 1] = (byte)((data & 0x00FF) >>> 0);
        }
        else
        {
        	bytes[offset + 0] = (byte)((data & 0x00FF) >>> 0);
            bytes[offset + 1] = (byte)((data & 0xFF00) >>> 8);
        }
    }    

    
    /** Writes a string (its encoded bytes, zero termination). */
    private void writeString(int offset, String s) {
        writeBytes(offset, s.getBytes());
        bytes[offset + s.getBytes().length] = 0;
    }    
    
    
    /** Writes a number of bytes to the image. */
    private void writeBytes(int offset, byte[] bytes) {
        for (int i=0; i < bytes.length; i++) {
            this.bytes[offset + i] = bytes[i];
        }
    }    
    
    
    /** Computes the total size of the file system image for a directory. */
    private int treeSize(Tree t) {
        // This must mirror the layout processEntries produces. The root header is not included.
        int totalSize = align32(dirSize(t));
        
        Tree[] children = t.getChildren();
        
        for (int i=0; i < children.length; i++) {
            if (children[i].isFile()) {
                totalSize += align32(children[i].getFileSize());
            }
            else {
                totalSize += treeSize(children[i]);
            }
        }
        return totalSize;
    }    

    
    /** Computes the accumulated size of all directory entries in a directory. */
    private int dirSize(Tree t) {
        int size = 0;
        
        Tree[] children = t.getChildren();
        
        for (int i=0; i < children.length; i++) {
            // Each child costs a 16-byte record plus its name and terminator. For example, names
            // "a" and "bc" give 18 + 19 = 37 bytes.
            size += SIZEOF_DIR_ENTRY + children[i].getName().getBytes().length + 1;
        }
        
        return size;
    }    
    
    
    /** Aligns 'n' on a 32-bit boundary. */
    private int align32(int n) {
        // This rounds up to the next multiple of 4. For example, 37 becomes 40 and 20 stays 20.
        return n + ((4 - (n % 4)) % 4);
    }    
}
