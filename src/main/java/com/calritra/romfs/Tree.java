package com.calritra.romfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Represents a directory tree. Typically constructed with a root directory of an existing file system structure. */
public class Tree {
    File file;
    /**
     * This is null for a file and has one element per listed name for a directory. A skipped .svn
     * directory gets an empty array, so it still appears as an empty directory.
     */
    Tree[] children;
    
    /** Constructs a Tree according to how it looks in the local file system. */
    Tree(String filename) {
        file = new File(filename);
        // A missing path at any depth of the recursion ends the process.
        if (!file.exists()) {
            System.err.println("Error: \"" + filename + "\" does not exist");
            System.exit(1);
        }
        if (file.isDirectory()) {
            /* Hack: Skip Subversion directories */
            if (file.getName().toLowerCase().equals(".svn")) {
                System.err.println("Skipping Subversion folder \"" + filename + "\"");
                children = new Tree[0];
            }
            else {
                // File.list gives no guaranteed order, so entry order in the image may differ
                // between runs or platforms.
                String[] names = file.list();
                if (names == null) {
                    System.err.println("Error: \"" + filename + "\" could not be listed");
                    System.exit(1);
                }
                children = new Tree[names.length];
                for (int i=0; i < names.length; i++) {
                    children[i] = new Tree(filename + File.separatorChar + names[i]);
                }
            }
        }
        else {
            children = null;
        }
    }
    
    /** Returns true if this is a directory. */
    public boolean isDirectory() {
        return file.isDirectory();
    }
    
    /** Returns true if this is a file. */
    public boolean isFile() {
        return file.isFile();
    }
    
    /** Returns the name of this Tree. */
    public String getName() {
        return file.getName();
    }
    
    /** Returns the children of this Tree in case it is a directory. */
    public Tree[] getChildren() {
        // Returns the internal array, which is null for a file, so call this only on directories.
        return children;
    }
    
    /** Returns the size of the file contents. */
    public int getFileSize() {
        return (int)file.length();
    }
    
    /** Returns the file contents. */
    public byte[] getFileContents() {
        byte[] bytes = new byte[(int)file.length()];
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
        }
        catch(FileNotFoundException e) {
            System.err.println("Could not open " + file.getName());
            System.exit(1);
        }
        try {
            // The whole file is read with a single read call into an array sized to the file
            // length.
            fi.read(bytes);
            fi.close();
        }
        catch(IOException e) {
            System.err.println("Could not read " + file.getName());
            System.exit(1);
        }
        return bytes;
    }    
}
