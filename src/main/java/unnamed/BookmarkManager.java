/*
 * Moves bookmarks between the browser's stored data, the in-memory list Strings.bookmarks and an
 * HTML bookmark file with one PNG icon per entry. To export, buildExportPages builds the page
 * lines and icons, and exportBookmarks writes bookmark.htm and 1.png, 2.png and so on under
 * AppScreens.baseUrl through writeChunks. To import, readFile reads an .htm file and
 * parseBookmarks turns it into entries, loading each named icon; storeBookmarks then replaces or
 * extends the list and persists it. showBookmarks lists the entries decoded from the store in a
 * multiple-choice List, and its save command appends the ticked ones. Every entry is an Object[4]
 * holding url, text, icon bytes and a Byte favourite index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

public final class BookmarkManager implements CommandListener {

    /**
     * Supplies the screen to return to after a failed or empty export, and the directory view
     * shown after a successful one.
     */
    private FileBrowser owner;
    /**
     * Progress text on the status form. exportBookmarks, showBookmarks and showBookmarksFromFile
     * each create a new one, and writeChunks sets its text, so it must exist before writeChunks
     * runs.
     */
    private StringItem statusItem;
    /**
     * Both commands are of type BACK, with priorities 1 and 0. commandAction tells them apart by
     * identity, and anything other than the save command just returns to the canvas.
     */
    private final Command saveSelectedCommand = new Command(Strings.get(211), Command.BACK, 1),
                          cancelCommand = new Command(Strings.get(212), Command.BACK, 0);

    static {
        MultiME.classLoaded("cr");
    }


    public BookmarkManager(FileBrowser owner) {
        this.owner = owner;
    }


    /*
     * Parses data read from a Netscape bookmark file.
     * Returns a Vector of Object[] elements:
     *   [0] url, [1] text, [2] icon data, [3] favorite index (Byte)
     */
    public final Vector parseBookmarks(char[] data) {

        // Null or empty input gives null rather than an empty Vector; storeBookmarks ignores that
        // result.
        if (data == null || data.length == 0) 
            return null;

        int dataSize = data.length;
        Vector parsedBookmarks = new Vector();
        String url = "", name = "", imgName="";
        // The working element is filled in place as tags are met, and url and name build up until
        // a line end stores it. An entry is kept only when a newline follows both its address and
        // its text, so a last entry with no newline after it is not added.
        Object element[] = { url, name, null, new Byte((byte)0) };

        for (int i = 0; i < dataSize; i++) { 

            if (data[i] == '\n' && !url.equals("") && !name.equals("")) {
                // store the finished element and start a new one
                parsedBookmarks.addElement(element); name = ""; url = ""; imgName = "";

                // A fresh array is needed because the stored one now belongs to the result Vector;
                // its icon starts null and its favourite index 0.
                element = new Object[] { url, name, null, new Byte((byte)0) };
            }
    
            if (data[i] == '<') {

	        switch(charAt(data, i+1)) {
				  
                  case 'a':
                  case 'A':
				  
                      if (charAt(data, i+2) == ' ' && charAt(data, i+3) != '\n') {
                          // string bounds are within quotes

		          // search first position of quote
			  while (charAt(data, i) != '"' && charAt(data, i) != '\n') i++;
    	        
    		          for (i++; charAt(data, i) != '"' && charAt(data, i) != '\n'; i++) 
			  	  url += charAt(data, i);

                	  element[0] = url;
    	        
			  // searching first position of bookmark text
			  while (i < dataSize && data[i] != '>') i++; // move over tag

    		          for (i++; i < dataSize && data[i] != '<'; i++) 
			  	  name += (i < dataSize ? String.valueOf(data[i]) : "");

    		  	  element[1] = name;

		      }
    		      break; // end of a href tag 

                  case 'i':
                  case 'I':

                      // The icon file is read from disk while parsing, through resolveIcon, so
                      // each img tag costs a file read; a name shorter than five characters gives
                      // a null icon.
                      if ((charAt(data, i+2) == 'm' || charAt(data, i+2) == 'M') && (charAt(data, i+3) == 'g' || charAt(data, i+3) == 'G')) {

                          // This loop stops at the first position where any one of its letter
                          // tests fails. On an exported <img src="1.png" line that is the s of
                          // src, after which the quote scans read 1.png.
                          for (; charAt(data, i) != 's' && charAt(data, i+1) != 'r' && charAt(data, i+2) != 'c' && charAt(data, i) != 'S' && charAt(data, i+1) != 'R' && charAt(data, i+2) != 'C' && charAt(data, i+3) != '\n'; i++);

                          // find opening quote
                          for (; charAt(data, i) != '"' && charAt(data, i) != '\n'; i++);

                          // reading image file name
                          for (i++; charAt(data, i) != '"' && charAt(data, i) != '\n';) // reach filename
                              imgName += data[i++];

                          // store icon data to its element index
                          element[2] = resolveIcon(imgName);
                      }
                 
                  break; // end of img tag

                  case 'p':
                  case 'P':

                      // On the <PARAM NAME="fav" VALUE="3"> line that buildExportPages writes,
                      // i+15 lands on the v of fav, which ends the first loop at once. Then i+4
                      // reaches the A of VALUE, and the quote scan stops just before the digit.
                      if ((charAt(data, i+2) == 'a' || charAt(data, i+2) == 'A') && (charAt(data, i+3) == 'r' || charAt(data, i+3) == 'R')) {
		       
                        // find value attribute
			for (i += 15; charAt(data, i) != 'v' && charAt(data, i+1) != 'a' && charAt(data, i+2) != 'l' && charAt(data, i) != 'V' && charAt(data, i+1) != 'A' && charAt(data, i+2) != 'L' && charAt(data, i+3) != '\n'; i++);
                        
                        // find attribute value
			for (i += 4; charAt(data, i) != '"' && charAt(data, i) != '\n'; i++);
                        
                        i++;
                        try {
                            // Only the single character after the quote is parsed, so VALUE="12"
                            // gives 1 and a non-digit falls back to 0.
                            byte favIndex = (byte)Integer.parseInt(String.valueOf(charAt(data, i)));
                            element[3] = new Byte(favIndex);
                        }
                        catch (NumberFormatException nfe) {
                            element[3] = new Byte((byte)0);
                        }
                      }
	        }
	    }
        }
        return parsedBookmarks; 
    }

    // characters past the end of the data read as a line end
    private static char charAt(char[] data, int i) {
        return i < data.length ? data[i] : '\n';
    }

    // loads the bookmarks kept in the browser's stored data
    public final Vector loadBookmarks() {
        
        Vector bookmarks = new Vector();
        // The store is scanned byte by byte for 'L' records; a record that the end of the data cuts
        // short is skipped.
        byte[] recData = AppScreens.canvas.store.file.bytes;
        int recSize = recData.length;

        Object[] element;

        String url;
        String name;

        // The do-while reads recData[0] before its first test, so empty data must return here.
        if (recSize == 0) return bookmarks;

        int i = 0;
        do {
            
            element = new Object[] { url = "", name ="", null, new Byte((byte)0) };
            
            switch (recData[i]) {

             case 'L':
                  
                  // find the starter byte of an address url
                  if (i + 4 < recSize && recData[i+4] == '/' && i + 3 + Strings.readShort(recData, i + 1) <= recSize) { 
                      
                      // read an address url 
                      int size = Strings.readShort(recData, ++i);
                      // i now points at the first string byte, past the length.
                      i += 2;
                      char[] addrUrl = new char[ size ];

                      url = new String(addrUrl, 0, Strings.decodeUtf(recData, i, size, addrUrl, 0));
                      element[0] = url.substring(2);  // exclude starter 0/ and 1/ characters
                      // The text follows in one of three layouts: a 'Y' with 'T' two bytes later,
                      // a 'T' six bytes on, or a 'T' right here. Each skip lands on the text's
                      // two-byte length. If none matches, the address is read but no entry is
                      // added.
                      i += size;

                      // search for text
                      if (i + 2 < recSize && recData[i] == 'Y' && recData[i + 2] == 'T') {

                          i += 3;
                          size = Strings.readShort(recData, i);
                          i += 2;
                          char[] addrName = new char[ size ];

                          name = new String(addrName, 0, Strings.decodeUtf(recData, i, size, addrName, 0));
                          element[1] = name;
                          i += size;

                          // Icon and favourite are not read from these records, so the entry keeps
                          // a null icon and index 0.
                          bookmarks.addElement(element);
                      }
                      // search for text further along
                      else if (i + 6 < recSize && recData[i + 6] == 'T') {

                          i += 7;
                          size = Strings.readShort(recData, i);
                          i += 2;
                          char[] addrName = new char[ size ];

                          name = new String(addrName, 0, Strings.decodeUtf(recData, i, size, addrName, 0));
                          element[1] = name;
                          i += size;

                          bookmarks.addElement(element);

                      }
                      // search for text
                      else if (i < recSize && recData[i] == 'T') {
                              
                          i += 1;
                          size = Strings.readShort(recData, i);
                          i += 2;
                          char[] addrName = new char[ size ];

                          name = new String(addrName, 0, Strings.decodeUtf(recData, i, size, addrName, 0));
                          element[1] = name;
                          i += size;

                          bookmarks.addElement(element);
                      
                      }
                  }
                  // Bytes other than 'L' are passed over one at a time by the loop's ++i.
                  break;

            }
        } while (++i < recSize);
                          
        return bookmarks;
    }


    /**
     * Returns the named file's bytes from under AppScreens.baseUrl through loadIcon, or null when
     * the name is too short or the file cannot be read.
     */
    private byte[] resolveIcon(String imgName) {

        return loadIcon(imgName);
    
    }


    /**
     * Returns one icon byte array per bookmark, in order, followed by the String[] of page lines
     * as the last element; a null or empty list gives null. For two bookmarks the result holds
     * icon 1, icon 2 and a five-entry page array: header, two <DT> lines and </DL>.
     */
    public final Vector buildExportPages(Vector bookmarks) {
        
        if (bookmarks == null) return null;
        
        if (bookmarks.isEmpty()) return null;

        int size = bookmarks.size();   // number of elements

        Vector icons = new Vector();   // icons container

        String[] pages = new String[size+2];   // html pages container plus two pages
                                               // one for the header and the other page
                                               // for the footer list terminator.

        // default icon used when a bookmark has none
        byte[] icon, defaultIcon = Strings.defaultIcon();
        Byte fav;  // favorite index

        // set list header
        pages[0] =
            "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" +
            "<TITLE>Bookmarks</TITLE>\n" +
            "<H1>Bookmarks</H1>\n" +
            "<DL><p>\n";

        // set list terminator
        pages[pages.length - 1] = "</DL>";

        Object[] element;

        try {

            for (int i = 0; i < size; i++) {

                element = (Object [])bookmarks.elementAt(i);
          
                String url = (String)element[0];
      
                // drop the 0/ or 1/ starter mark
                if (url.startsWith("0/") || url.startsWith("1/")) {
                    url = url.substring(2);
                }

                String name = (String)element[1];

                if ((icon = (byte[])element[2]) == null || icon.length <= 0) {
                    // if not exist, then attribute it with the default icon data
                    icon = defaultIcon;
                }

                fav = (Byte)element[3];

                icons.addElement(icon);
                // Line i+1 names (i+1).png, the same number exportBookmarks gives icon i when
                // writing it. Its PARAM tag carries the favourite index that parseBookmarks reads
                // back.
                pages[i+1] = 
                    "<DT><img src=\"" + (i+1) + ".png\"" + " alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"" + url + "\" a>" + name + "</A>" + "<PARAM NAME=\"fav\" VALUE=\"" + fav + "\">" + "\n";
            }

            icons.addElement(pages);  // html pages go last, after the icons

        }
        catch (Exception e) { }

        return icons;
    }


    public final void exportBookmarks() {
       
        Form statusPanel = new Form(Strings.get(310));
        statusItem = new StringItem(Strings.get(311), Strings.get(312));
        statusPanel.append(statusItem);

        AppScreens.setDisplay(statusPanel);
        
        Vector exportPages;

        // With nothing to export, the status form gives way to the owner's return screen and no
        // file is written.
        if ((exportPages = buildExportPages(Strings.bookmarks)) == null || exportPages.isEmpty()) 
            AppScreens.setDisplay(owner.returnScreen);

        else {
            int size = exportPages.size();

            statusItem.setText(Strings.get(313));
            String url;
        
            // The page array is the Vector's last element and is written first, as bookmark.htm;
            // if that write fails, no icons are written.
            if (!writeChunks(exportPages.elementAt(size-1), (url = "/" + AppScreens.baseUrl + "bookmark" + ".htm"), 1)) {

                AppScreens.setDisplay(owner.returnScreen);
            }
            else {
                // Icons sit at indexes 0 to size-2. With three bookmarks the Vector holds four
                // elements, and the icons go to 1.png, 2.png and 3.png.
                for (int i = 0; i < (size-1); i++) {
                    statusItem.setText(Strings.get(314) + Integer.toString(i + 1) + "/" + Integer.toString(size-1));
                    writeChunks(exportPages.elementAt(i), (url = "/" + AppScreens.baseUrl + (i+1) + ".png"), 2);
                }

                owner.showDirectory();
            }
        }   
    }


    /**
     * Writes one chunk to the file at url, which changeDirectory selects as an absolute path.
     * fileType 1 takes a String[] and writes each entry encoded by Strings.encodeUtf; any other
     * type takes a byte[] and writes it as is. Returns false only when no output opens or a write
     * throws; an empty byte array writes nothing and returns true.
     */
    private boolean writeChunks(Object chunk, String url, int fileType) { 
        
        int size;
        OutputStream os;

        System.gc();

        // select an absolute path
        FileBrowser.fileSystem.changeDirectory(url);

        // fileType 1 is the html page lines, otherwise raw icon data
        if (fileType == 1) {
            String[] html = (String[])chunk;
           
            if ((os = FileBrowser.fileSystem.openOutput()) == null)
                return false; 
            
            try {
                for (int j = 0; j < (size = html.length); j++)  {

                    statusItem.setText(Strings.get(313) 
                                       + ((j != 0 && j != (size-1)) 
                                          ? Integer.toString(j) + "/" + (size - 2) : ""));
                 
                    // encode loaded data
                    char html_buf[] = html[j].toCharArray();

                    // Three bytes per char is room for any char's UTF-8 form. The output array is
                    // sized by the count encodeUtf returns, and the copy keeps only non-zero
                    // bytes, leaving out the buffer's unused zero tail.
                    byte utf8_buf[] = new byte[ html_buf.length * 3];
                    byte bytes[] = new byte[ Strings.encodeUtf(html_buf, 0, html_buf.length, utf8_buf, 0) ];
                 
                    for (int k = 0, l = 0; k < utf8_buf.length; k++) {
                        if (utf8_buf[k] != 0) bytes[l++] = utf8_buf[k];
                    }
                 
                    os.write(bytes);
                    os.flush();
                }

            }
            catch(Exception e) { 
                return false; 
            }
            finally { 
                // The stream is closed on every path out of the try, including the false return.
                FileBrowser.fileSystem.closeOutput(os); 
            }
        }
        else  {

            byte[] imgDataset = (byte[])chunk;

            if ((size = imgDataset.length) > 0) {
          
                if ((os = FileBrowser.fileSystem.openOutput()) == null)
                    return false;

                try {
                    os.write(imgDataset);
                }
                catch (Exception e) { 
                    return false; 
                }
                finally { 
                    FileBrowser.fileSystem.closeOutput(os); 
                }
            }
        }

        return true;
    } 


    public final void showBookmarks() {

        Form statusPanel = new Form(Strings.get(310));
        statusItem = new StringItem(Strings.get(311), Strings.get(315));
        statusPanel.append(statusItem);

        AppScreens.setDisplay(statusPanel);

        // The entries come from the stored data through loadBookmarks, not from Strings.bookmarks;
        // with none, the canvas is shown again.
        if ((bookmarks = loadBookmarks()) == null || bookmarks.isEmpty()) 
            AppScreens.setDisplay(AppScreens.canvas);
        else {
            // List row i matches bookmarks element i, which saveSelected relies on when it maps
            // ticked rows back to entries.
            bookmarkList = new List("", List.MULTIPLE);
        
            for (int i = 0; i < bookmarks.size(); i++) {

                Object[] element = (Object [])bookmarks.elementAt(i);
            
                String url = (String)element[0];
                String text = (String)element[1];

                bookmarkList.append( text + " " + url, null);
            }

            // The title ends with the number of rows.
            bookmarkList.setTitle(Strings.get(316) + bookmarkList.size());
        
            bookmarkList.addCommand(saveSelectedCommand);
            bookmarkList.addCommand(cancelCommand);
            bookmarkList.setCommandListener(this);

            AppScreens.setDisplay(bookmarkList);
        }            
    }


    /**
     * Returns char[] for fileType 1 and byte[] otherwise. Gives null when the path is shorter than
     * four characters, the file is missing, no stream opens or reading fails. The whole file is
     * read by one readFully of getFileSize bytes, and the input is closed in every case.
     */
    private Object readFile(String filePath, int fileType) { 

        if (filePath == null || filePath.length() < 4) return null;

        // garbage collect
        System.gc();

        // select an absolute path, reading in absolute manner
        FileBrowser.fileSystem.changeDirectory(filePath);

        if (!FileBrowser.fileSystem.exists()) return null;
            
        InputStream is;
        if ((is = FileBrowser.fileSystem.openInput()) == null) return null;

        int amount = (int)FileBrowser.fileSystem.getFileSize();

        // fileType 1 is the html file, decoded to chars
        if (fileType == 1) {

            // UTF-8 never decodes to more chars than bytes, so amount chars is enough; the array
            // is returned at that full length.
            char[] html_buf = new char[ amount ];
            byte[] utf8_buf = new byte[ amount ];

            try {
                // read encoded data
                new DataInputStream(is).readFully(utf8_buf);
                    
                Strings.decodeUtf(utf8_buf, 0, utf8_buf.length, html_buf, 0);
            }
            catch (Exception e) { 
                return null;
            }
            finally {
                FileBrowser.fileSystem.closeInput(is);                   
            }
            return html_buf;
        }

        byte[] bytes = new byte[amount];

        // read data
        try {
            new DataInputStream(is).readFully(bytes);
            return bytes;
        }
        catch(IOException e) { 
            return null;
        }
        finally { 
            FileBrowser.fileSystem.closeInput(is); 
        }
    }


    public final byte[] loadIcon(String iconFile) {

        // Names shorter than five characters give null without touching the file system; others
        // resolve to /baseUrl plus the name and are read as raw bytes.
        if (iconFile == null || iconFile.length() < 5) return null;

        String iconPath = "/" + AppScreens.baseUrl + iconFile;

        return (byte[])readFile(iconPath, 2);        
    }


    public final void showBookmarksFromFile(String bookmarkPath) {

        // Only paths ending in .htm, in any letter case, are imported; others return before any
        // screen change.
        if (!bookmarkPath.toLowerCase().endsWith(".htm")) return;

        Form statusPanel = new Form(Strings.get(310));
        statusItem = new StringItem(Strings.get(311), Strings.get(317));
        statusPanel.append(statusItem);
        AppScreens.setDisplay(statusPanel);

        // Thread.yield lets other threads run before the blocking read, and again before parsing.
        Thread.yield();

        String importPath = "/" + AppScreens.baseUrl + bookmarkPath;

        // A missing or unreadable file gives null here, and parseBookmarks returns null for it.
        // storeBookmarks then leaves the current list alone, but the bookmarks link is opened
        // either way.
        char exportedBookmarks[] = (char[])readFile(importPath, 1);

        statusItem.setText(Strings.get(312));

        Thread.yield();

        Vector importedBookmarks = parseBookmarks(exportedBookmarks);

        statusItem.setText(Strings.get(318));
        
        // replace stored bookmarks
        storeBookmarks(importedBookmarks, false);
        
        AppScreens.canvas.openLink("opera:bookmarks");
    }

    // appends the given bookmarks when importFlag is set, otherwise
    // replaces the stored ones; then persists them
    public final void storeBookmarks(Vector params, boolean importFlag) {
       
        // Null or empty input returns before persisting, so an import that found nothing never
        // clears the list.
        if (params == null || params.isEmpty()) return;
       
        if (Strings.bookmarks == null) 
            Strings.bookmarks = new Vector();
        
        if (importFlag) {
            int bookmarksSize = params.size();
        
            for (int i = 0; i < bookmarksSize; i++) 
                Strings.bookmarks.addElement(params.elementAt(i));
        }
        else {
            // The caller's Vector itself becomes the list, so later changes to it change
            // Strings.bookmarks.
            Strings.bookmarks = params;
        }
        
        Strings.persist();
    }   



    public final void commandAction(Command cmd, Displayable disp) {

        // When previewCommandAction returns true, the command counts as handled and nothing else
        // happens.
        if (MultiME.previewCommandAction(this, cmd, disp)) 
        {
            return;
        }
        // After saveSelected opens the bookmarks link, the canvas is shown; that is all the cancel
        // command does.
        if(cmd == saveSelectedCommand)
        {
            saveSelected();
        }

        // back to a caller
        AppScreens.setDisplay(AppScreens.canvas);
    }



    /**
     * Set by showBookmarks and read by saveSelected, which must run after showBookmarks has built
     * the list.
     */
    private List bookmarkList;
    private Vector bookmarks = null;

    public final void saveSelected() {

        // Ticked rows are appended to the stored list rather than replacing it. With none ticked,
        // storeBookmarks returns without persisting, yet the link is still opened.
        Vector selectedBookmarks = new Vector();
        int size = bookmarkList.size();

        // getting selected marks
        for (int i = 0; i < size; i++) {
        
            if (bookmarkList.isSelected(i))
                selectedBookmarks.addElement(bookmarks.elementAt(i));
        }

        // import selected marks
        storeBookmarks(selectedBookmarks, true);

        AppScreens.canvas.openLink("opera:bookmarks");
    }

    /**
     * Repeats the static initializer's call so it can run again on demand.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("cr");
    }
    
    /**
     * Has nothing to reset, as this class holds no static fields.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
