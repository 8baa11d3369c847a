/*
 * Runs a mail transfer on a worker thread behind a progress form. In send mode it delivers the
 * messages flagged for sending over SMTP, logging in to POP3 first when the account requires it.
 * In receive mode it logs in to POP3 and downloads, keeps or deletes messages, or, while polling,
 * only watches the message count. begin() shows the gauge and status and starts run(), and
 * commandAction() on the UI thread steers the worker only through the cancelled, restartPending
 * and polling fields. Server lines and encodeTo output share lineBuf, and each run ends with its
 * log shown as the status, plus an alert.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Both the form shown to the user and the Runnable of its worker. One instance can run several
 * passes when polling or restarted, so progress, the read buffer and lineBuf are reset per pass or
 * per connection rather than per instance.
 */
class MailJob extends Form implements Runnable, CommandListener
{
    /**
     * Thread running run(). It is replaced by a new one when polling starts from the priority-5
     * command, and isAlive() decides whether a cancel can close the screen at once.
     */
    Thread      workerThread;
    MailStore   store;

    Finisher    finisher;
    /**
     * Head of the message list that sending scans for flagged entries and receiving searches by
     * uid. It is reset to the store's first message after a receive pass updates the store.
     */
    StoreEntry    items;
    EntryTable contacts;
    /**
     * Number shown after the slash by setProgressStatus: the count of messages to send, or the
     * server's message count when receiving.
     */
    int         total;
    /**
     * Gauge scale: updateProgress turns progress/progressMax into a percentage. The unit changes
     * by phase: protocol steps while sending, bytes during an attachment or download, list lines,
     * and seconds while waiting between polls.
     */
    int         progressMax, progress;
    Gauge       gauge;
    StringItem  statusItem;
    String      status;

    /**
     * Set from the UI thread to stop the worker. readLine, the attachment loop, the message loop
     * and several sleep loops check it, and run clears it at the start, after connecting and when
     * a polling pass ends.
     */
    boolean     cancelled;
    boolean     sending;
    FakeDisplay display;

    /**
     * Byte counters reported in the log at the end of each pass. They are never reset, so they add
     * up over all passes of this instance.
     */
    int         bytesWritten, bytesRead;

    /**
     * lineLength and parsePos describe the last line read into lineBuf and the parse cursor used
     * by readNumber, skipSpaces and lastLine. encodeTo and encodeBase64 reuse lineLength for the
     * length of their result.
     */
    int         lineLength;
    int         parsePos;
    byte        lineBuf[];
    /**
     * Read-ahead buffer: inBuf[inPos..inLen) holds bytes read from the socket but not yet consumed
     * by readLine. closeAll empties it, so bytes from one connection never reach the next.
     */
    int         inPos, inLen;
    byte        inBuf[];
    /**
     * 4096-byte line buffer for message download, allocated when a receive finds messages on the
     * server.
     */
    byte        chunk[] = null;

    /**
     * While polling, receive passes only compare message counts and repeat every pollMinutes.
     * restartPending is set when the poll command arrives while busy, so a cancelled poll loop
     * runs one more, non-polling pass. cycles counts error-free poll passes; zero means the next
     * pass records the baseline count.
     */
    boolean     polling;
    boolean     restartPending;
    int         pollMinutes;
    int         cycles;
    /**
     * Pause in milliseconds after each 60-byte attachment chunk, taken from the account's
     * sendDelay.
     */
    int         delayMs;
    /**
     * Set to 1 while run waits for the askBeforeReceive confirmation; refresh() sets it back to 0
     * and so releases that wait.
     */
    int         waitFlag;
    /**
     * Media module for alerts, loaded on first use by notifyUser and then kept. Its status bit 1
     * is polled while a new-mail alert repeats.
     */
    MediaPlayerBackend mediaCtl;

    /**
     * Text collected during a pass and shown as the final status; recreated at the start of each
     * pass.
     */
    StringBuffer log = null;

    // registration with the MultiME runtime
    static {
        MultiME.classLoaded( "bv" );
    }

    MailJob( )
    {
        super( "" );
    }

    MailJob( String title, FakeDisplay disp, MailStore mailStore, Finisher fin,
        boolean sendMode, StoreEntry firstItem, EntryTable contacts )
    {
        super( title );
        sending = sendMode;
        mediaCtl = null;
        cancelled = false;
        display = disp;
        store = mailStore;
        // With no explicit first item, the send and receive scans start at the head of the store's
        // message list.
        if( firstItem != null )
            items = firstItem;
        else    items = store.messages.first;
        finisher = fin;

        this.contacts = contacts;

        // 128 bytes bounds each socket read done by readLine.
        inBuf = new byte[128];
        polling = false;

        // commandAction dispatches on the command priority: 1 cancels or closes, and 5 starts
        // polling, so the poll command is offered only when receiving.
        addCommand( new Command( MailMan.getText( "mi00" ), Command.BACK, 1 ) );
        if( !sending )
            addCommand( new Command( MailMan.getText( "co24" ), Command.SCREEN, 5 ) );
    }

    boolean begin( )
    {
        // The gauge is non-interactive with range 0..100, matching the percentage computed by
        // updateProgress.
        append( gauge = new Gauge( "", false, 100, 0 ) );
        append( statusItem = new StringItem( "", MailMan.getText( "co02" ) ) );

        display.setCurrent( this );
        setCommandListener( this );

        // Returns true in every case; the transfer runs on this new thread and reports only
        // through the form.
        workerThread = new Thread( this );
        workerThread.start( );
        return true;
    }

    /**
     * Brings this form back and clears waitFlag, which ends the 500 ms wait loop in run for an
     * askBeforeReceive confirmation. The change argument is not used.
     */
    void refresh( int change )
    {
        display.setCurrent( this );
        setCommandListener( this );
        waitFlag = 0;
    }

    /**
     * The text is also kept in status, so an error caught later in run can name, in the log, the
     * step that was in progress.
     */
    synchronized void setStatus( String what )
    {
        status = what;
        statusItem.setText( what );
        updateProgress( true );
    }

    /**
     * Formats "num/total" and appends the text after a space when it is not empty; e.g. num 3,
     * total 7 and what "" give "3/7".
     */
    synchronized void setProgressStatus( int num, String what )
    {
        StringBuffer bf = new StringBuffer();
        bf.append( num ).
            append( '/' ).
            append( total );
        if( what.length() > 0 ) {
            bf.append( ' ' ).
                append( what );
        }
        setStatus( bf.toString( ) );
    }

    /**
     * Redraws only when asked to or when the percentage moved. E.g. progress 250 of 1000 gives 25,
     * progress at or above progressMax gives 100, and progressMax 0 leaves the gauge unchanged.
     * Thread.yield lets other threads run between protocol steps.
     */
    synchronized void updateProgress( boolean repaint )
    {
        if( progressMax > 0 ) {
            int val = 100;
            if( progress < progressMax )
                val = ( progress * 100 ) / progressMax;
            if( gauge.getValue() != val ) {
                repaint = true;
                gauge.setValue( val );
            }
        }
        if( repaint )
            display.setCurrent( this );
        Thread.yield( );
    }

    /**
     * Runs on the UI thread, and the runtime's preview hook may consume the command first. Every
     * other command then passes code 10 to the media module, the same call run makes when a
     * new-mail alert loop ends.
     */
    public void commandAction( Command mc, Displayable ds )
    {
        if( MultiME.previewCommandAction( this, mc, ds ) )
            return;
        if( mediaCtl != null )
            mediaCtl.control( 10 );
        switch( mc.getPriority() ) {
        // Cancel/back: the worker sees the flag at its next check. The screen closes only when the
        // worker is no longer running, so while a transfer winds down, a later press is what
        // closes it.
        case 1:
            cancelled = true;
            if( !workerThread.isAlive() )
                finisher.finish( );
            break;
        // Poll command. While a job or poll runs, it cancels it and sets restartPending, which
        // makes a cancelled poll loop run one more pass. When idle, it starts a fresh worker in
        // polling mode with the interval from the "emailWaiting" setting, 15 minutes by default.
        case 5:
            if( sending )
                break;
            if( workerThread.isAlive() || polling ) {
                cancelled = true;
                restartPending = true;
                break;
            }
            pollMinutes = Settings.getInt( "emailWaiting", 15 );
            workerThread = new Thread( this );
            restartPending = cancelled = false;
            polling = true;
            cycles = 0;
            workerThread.start( );
            break;
        }
    }

    /**
     * Worker body. One outer iteration is one pass over the accounts: without polling the loop
     * ends after one pass, while polling repeats it after the wait or the alert. The inner while
     * handles one account at a time, and sending stops after the first account. A failure anywhere
     * in a pass is caught once and logged with the current status text.
     */
    public void run( )
    {
        boolean hasErr = false;
        boolean gotPolledMail = false;
        int doneCount = 0;
        AccountItem     accounts = null;
        Connection      conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        Stream          ims = null;

        cancelled = false;

        try {
            // The configured start delay is used once and then cleared. Delays above one second
            // are waited in 500 ms steps, e.g. 3 s is six sleeps, so a cancel can close the screen
            // before any connection is made.
            int waitMs = MailMan.startDelay * 1000;
            MailMan.startDelay = 0;
            if( waitMs > 1000 ) {
                for( ; waitMs > 0 && !cancelled; waitMs -= 500 )
                    Thread.sleep( 500 );
                if( cancelled ) {
                    finisher.finish( );
                    return;
                }
            }

            // The EntryTable.load argument differs for sending and receiving; the loaded list is
            // walked as AccountItem entries.
            int accountMask = 272;
            if( sending )
                accountMask = 16;

            // A failure while loading the accounts is swallowed and leaves accounts null, which
            // the first pass reports as a missing-account error.
            EntryTable accountTable = new EntryTable( 7 );
            accountTable.load( accountMask );
            accounts = (AccountItem)accountTable.first;
        }
        catch( Throwable t )
        {
        }

        for( ;; ) {

            AccountItem acc = accounts;

            // Per-pass reset; setting inLen and inPos to 0 also drops any buffered input.
            total = progressMax = inLen = inPos =
                    progress = 0;
            status = "";

            String tmpFile = null;
            Stream tms = null;

            delayMs = 0;

            try {

            // A fresh log per pass, so the final status shows only the last pass.
            log = new StringBuffer();

            // With no account, the pass records an error text and skips the while loop; the
            // message key differs for sending and receiving.
            if( acc == null ) {
                hasErr = true;
                if( sending )
                    log.append( MailMan.getText( "co03" ) );
                else    log.append( MailMan.getText( "co04" ) );
            }

            lineLength = 0;
            // 640 bytes leave room beyond encodeTo's 512-byte line limit for the escape bytes,
            // soft break and CRLF it can write past that limit.
            lineBuf = new byte[640];
            while( acc != null ) {

            int needContacts = 0;
            int numSend = 0;
            long accountId = 0;

            // delayMs throttles the attachment upload. accountId tags received messages and
            // selects this account's stored messages.
            delayMs = acc.sendDelay;
            accountId = acc.accountId;

            setTitle( acc.address );

            if( sending ) {
                // The first scan counts the messages with bit 0x100 and sizes the gauge: four
                // steps per message (MAIL FROM, DATA, headers and final reply) plus one per
                // recipient. E.g. a message with a To address, two contact ids and one named
                // recipient adds 4 + 1 + 2 + 1 = 8.
                for( StoreEntry it = items; it != null; it = it.next ) {
                    if( ( it.ownerIdFlags & 0x100 ) == 0 )
                        continue;
                    MessageItem m = (MessageItem)it;
                    numSend++;
                    progressMax += 4;
                    if( m.to.length() > 0 )
                        progressMax++;
                    if( m.contactIds != null ) {
                        progressMax += m.contactIds.length;
                        needContacts = 1;
                    }
                    if( m.names != null )
                        progressMax += m.names.size();
                }
                // Nothing is flagged: log it and leave the account loop without connecting.
                if( numSend == 0 ) {
                    log.append( MailMan.getText( "co05" ) );
                    break;
                }
                // Contacts are loaded only when some message names recipients by contact id and
                // the caller passed no table; run clears contacts at the end of each pass.
                if( needContacts != 0 && contacts == null ) {
                    setStatus( MailMan.getText( "co06" ) );
                    contacts = new EntryTable( 6 );
                    contacts.load( 0 );
                }
            }
            else    {
                // Asks the user before receiving, unless polling. The worker sleeps in 500 ms
                // steps until waitFlag is no longer 1, which refresh() does.
                if( acc.askBeforeReceive && !polling ) {
                    waitFlag = 1;
                    MailTask tsk = new MailTask( acc, 0, 3 );
                    tsk.owner = this;
                    tsk.show( display, null );
                    while( waitFlag == 1 )
                        Thread.sleep( 500 );
                }
            }

            // POP3 login: always when receiving, before SMTP only in "POP before SMTP" mode
            if( sending && acc.authMode != 1 )
                ;
            else    {
                // Runs for every receive and, when sending, only in authMode 1. An earlier
                // connection is closed first, because the previous account's pass may have left it
                // open, e.g. after polling or an empty mailbox.
                closeAll( conn, dis, dos );
                dis = null;
                dos = null;
                conn = null;
                if( !sending )
                    log.append( acc.address );
                setStatus( MailMan.getText( "co07" ) );

                // Connects by SSL or plain socket with the matching port; the third argument asks
                // for timeout exceptions.
                conn = Connector.open( ( acc.popSsl ? "ssl://" : "socket://" ) +
                    acc.popHost + ":" + ( acc.popSsl ? acc.popSslPort : acc.popPort ),
                    Connector.READ_WRITE, true );

                dis = ( (InputConnection)conn ).openDataInputStream();
                dos = ( (OutputConnection)conn ).openDataOutputStream();
                cancelled = false;

                // POP3 sequence: greeting, USER, PASS. Each reply must start with "+OK"; otherwise
                // expectOk throws with the server's line, which becomes the logged error.
                expectOk( dis );
                setStatus( MailMan.getText( "co09" ) );
                sendLine( dos, "USER " + acc.popUser );
                expectOk( dis );
                setStatus( MailMan.getText( "co10" ) );
                sendLine( dos, "PASS " + acc.popPassword );
                expectOk( dis );
            }
            if( sending ) {

                // The POP3 session, if any, is closed with QUIT before SMTP starts, so POP3 serves
                // only as a login for authMode 1.
                closeAll( conn, dis, dos );
                dos = null;
                dis = null;
                conn = null;

                setStatus( MailMan.getText( "co11" ) );
                conn = Connector.open( ( acc.smtpSsl ? "ssl://" : "socket://" ) +
                    acc.smtpHost + ":" + ( acc.smtpSsl ? acc.smtpSslPort : acc.smtpPort ),
                    Connector.READ_WRITE, true );

                dis = ( (InputConnection)conn ).openDataInputStream();
                dos = ( (OutputConnection)conn ).openDataOutputStream();
                cancelled = false;

                expectReply( dis, (byte) '2', (byte) '2', (byte) '0' );
                boolean auth = acc.authMode >= 2;
                sendLine( dos, ( auth ? "EHLO" : "HELO" ) + " j2me.MailMan" );
                expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );

                // AUTH LOGIN: after each 334 prompt, first the user name and then the password are
                // sent base64-encoded, and 235 confirms. authMode 3 uses the separate SMTP
                // credentials, authMode 2 the POP3 ones.
                if( auth ) {
                    setStatus( MailMan.getText( "co12" ) );
                    sendLine( dos, "AUTH LOGIN" );
                    expectReply( dis, (byte) '3', (byte) '3', (byte) '4' );
                    setStatus( MailMan.getText( "co09" ) );
                    sendLine( dos, encodeBase64( ( acc.authMode == 3 ? acc.smtpUser :
                        acc.popUser ) ) );
                    expectReply( dis, (byte) '3', (byte) '3', (byte) '4' );
                    setStatus( MailMan.getText( "co10" ) );
                    sendLine( dos, encodeBase64( ( acc.authMode == 3 ? acc.smtpPassword :
                        acc.popPassword ) ) );
                    expectReply( dis, (byte) '2', (byte) '3', (byte) '5' );
                }

                total = numSend;
                int done = 0;
                // A second scan over the same flagged messages, now sending each as its own MAIL
                // FROM / RCPT / DATA transaction on one connection.
                for( StoreEntry it = items; it != null; it = it.next ) {
                    if( ( it.ownerIdFlags & 0x100 ) == 0 )
                        continue;
                    MessageItem m = (MessageItem)it;
                    done++;

                    setProgressStatus( done, "" );
                    // The message charset picks the code page used for header encoding and body
                    // bytes.
                    String charset = m.charset( );
                    int codePage = MailMan.codePage( charset );

                    int attachSize = 0;
                    // The attachment is opened before the envelope is sent, so a missing file
                    // stops sending before MAIL FROM for this message. Messages sent earlier in
                    // this run are already saved.
                    if( m.attachment.length() > 0 ) {
                        ims = Stream.open( m.attachment, 2 );
                        if( ims == null ) {
                            log.append( MailMan.getText( "co13" ) ).
                                append( " '" ).
                                append( m.attachment ).
                                append( "' " ).
                                append( MailMan.getText( "co14" ) );
                            hasErr = true;
                            break;
                        }
                        attachSize = ims.size( );
                    }

                    sendLine( dos, "MAIL FROM:<" + acc.address + '>' );
                    expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );
                    progress++;
                    updateProgress( false );
                    // Contacts are matched by scanning the contact table and testing each entry
                    // against all ids, so recipients follow table order. found must equal the
                    // number of ids. An id with no contact, or an id repeated in contactIds (it
                    // matches a single contact only once), leaves found short and stops sending
                    // with an error.
                    if( m.contactIds != null ) {
                        int idCount = m.contactIds.length;
                        int found = 0;
                        for( StoreEntry at = contacts.first; at != null;
                            at = at.next ) {
                            ContactItem c = (ContactItem)at;
                            boolean used = false;
                            for( int ai = 0; ai < idCount; ai++ )
                                if( c.id == m.contactIds[ai] ) {
                                    used = true;
                                    break;
                                }
                            if( !used )
                                continue;
                            found++;
                            sendLine( dos, "RCPT TO:<" + c.email + '>' );
                            expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );
                            progress++;
                            updateProgress( false );
                        }
                        if( found != idCount ) {
                            log.append( MailMan.getText( "co15" ) );
                            hasErr = true;
                            break;
                        }
                    }

                    // names and addresses are parallel vectors: names only sets the count, and
                    // addresses supplies the RCPT targets.
                    int toSize = ( m.names != null ? m.names.size() : 0 );

                    for( int ri = 0; ri < toSize; ri++ ) {
                        sendLine( dos, "RCPT TO:<" + (String)m.addresses.elementAt( ri ) + '>' );
                        expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );
                        progress++;
                        updateProgress( false );
                    }
                    if( m.to.length() > 0 ) {
                        sendLine( dos, "RCPT TO:<" + m.to + '>' );
                        expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );
                        progress++;
                        updateProgress( false );
                    }

                    sendLine( dos, "DATA" );
                    expectReply( dis, (byte) '3', (byte) '5', (byte) '4' );
                    progress++;
                    updateProgress( false );

                    // The To header lists m.to, then contacts, then named recipients. Entries are
                    // separated by ",\r\n", and each appended address starts with a space, so
                    // every further recipient is a folded continuation line.
                    StringBuffer bf = new StringBuffer( "To:" );

                    boolean haveRecipient = false;

                    if( m.to.length() > 0 ) {
                        bf.append( " <" ).
                            append( m.to ).
                            append( '>' );
                        haveRecipient = true;
                    }

                    if( m.contactIds != null ) {
                        int idCount = m.contactIds.length;
                        for( StoreEntry at = contacts.first; at != null;
                            at = at.next ) {
                            ContactItem c = (ContactItem)at;
                            boolean used = false;
                            for( int ai = 0; ai < idCount; ai++ )
                                if( c.id == m.contactIds[ai] ) {
                                    used = true;
                                    break;
                                }
                            if( !used )
                                continue;
                            if( haveRecipient )
                                bf.append( ",\r\n" );
                            haveRecipient = true;
                            appendAddress( bf, c.name, c.email, codePage );
                        }
                    }
                    for( int ri = 0; ri < toSize; ri++ ) {
                        if( haveRecipient )
                            bf.append( ",\r\n" );
                        haveRecipient = true;
                        appendAddress( bf, (String)m.names.elementAt( ri ),
                            (String)m.addresses.elementAt( ri ), codePage );
                    }

                    // From uses the account's display name and address. The subject and display
                    // names go through appendEncoded, which switches to an encoded word only when
                    // a character needs escaping.
                    if( acc.address.length() > 0 ) {
                        bf.append( "\r\nFrom:" );
                        appendAddress( bf, acc.displayName, acc.address, codePage );
                    }

                    if( m.subject.length() > 0 ) {
                        bf.append( "\r\nSubject: " );
                        appendEncoded( bf, m.subject, codePage );
                    }

                    // The send time is stored on the message as well as written in the Date
                    // header.
                    m.date = System.currentTimeMillis( );
                    bf.append( "\r\nDate: " ).
                        append( MailMan.formatDate( m.date ) );

                    bf.append( "\r\nMIME-Version: 1.0" );
                    bf.append( "\r\nContent-Type: " );
                    // With an attachment, the message becomes multipart/mixed with the fixed
                    // boundary "=PART0=". The text part's own Content-Type follows the first
                    // boundary, so the "text/plain" lines below serve both layouts.
                    if( ims != null ) {
                        bf.append( "multipart/mixed; boundary=\"=PART0=\"\r\n\r\n" +
                            "Multi-part message!" );

                        bf.append( "\r\n\r\n--=PART0=" ).
                            append( "\r\nContent-Type: " );
                    }
                    bf.append( "text/plain" );
                    if( charset.length() > 0 ) {
                        bf.append( "; charset=\"" ).
                            append( charset ).
                            append( '"' );
                    }

                    bf.append( "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" );

                    // Headers are written directly as bytes of the platform default encoding,
                    // without passing through encodeTo.
                    writeBytes( bf.toString().getBytes(), -1, dos );
                    bytesWritten += bf.length( );

                    progress++;
                    updateProgress( false );

                    // Body lines are separated by sendLine("\r\n"), which writes the given CRLF
                    // plus its own. Each line goes through encodeTo in raw mode, which doubles a
                    // leading dot, turns a bare LF into CRLF and maps characters to the code page.
                    // With bit 0x1000, the text passes through m.expand first.
                    for( int li = 0; li < m.lines.size(); li++ ) {
                        if( li > 0 )
                            sendLine( dos, "\r\n" );
                        String str = (String)m.lines.elementAt( li );
                        encodeTo( dos, ( ( m.ownerIdFlags & 0x1000 ) > 0 ?
                            m.expand( str ) : str ), 0, false, null, 0, codePage );
                    }

                    // The signature follows the body after blank lines and gets the same expansion
                    // and encoding.
                    if( acc.signature.length() > 0 ) {
                        sendLine( dos, "\r\n\r\n" );
                        encodeTo( dos, ( ( m.ownerIdFlags & 0x1000 ) > 0 ?
                            m.expand( acc.signature ) : acc.signature ), 0, false, null, 0, codePage );
                    }

                    if( ims != null ) {
                        String fileName = m.attachment;
                        boolean noType = true;

                        // The file name is cut after the last '/', '\' or ':', whichever comes
                        // latest; e.g. c:\pics\cat.JPG becomes cat.JPG.
                        int p = fileName.lastIndexOf( '/' );
                        int backslash = fileName.lastIndexOf( '\\' );
                        int colon = fileName.lastIndexOf( ':' );
                        if( backslash > p ) p = backslash;
                        if( colon > p ) p = colon;

                        if( p != -1 )
                            fileName = fileName.substring( p + 1 );

                        bf.setLength( 0 );
                        bf.append( "\r\n\r\n--=PART0=" ).
                            append( "\r\nContent-Type: " );

                        // The MIME type is looked up by extension in a list of ".ext:type" pairs
                        // separated by spaces or newlines, taken from the "conttype" setting with
                        // ".eml" prepended. E.g. cat.JPG gives the key ".jpg:", which the default
                        // list contains, and the text up to the next space, image/jpeg, is used. A
                        // name ending in "." gives the key ".:" of length 2, which is skipped; it
                        // and an empty type fall back to application/octet-stream.
                        p = fileName.lastIndexOf( '.' );
                        if( p != -1 ) {
                            String types = Settings.getString( "conttype",
                                ".jpg:image/jpeg .gif:image/gif" );
                            types = ".eml:message/rfc822 " + types;

                            String key = fileName.substring( p ).toLowerCase( );
                            key += ':';
                            int len;
                            if( ( len = key.length() ) > 2 ) {
                                int start = types.indexOf( key );
                                if( start >= 0 ) {
                                    int end = types.indexOf( ' ', start );
                                    if( end < 0 )
                                        end = types.indexOf( '\n', start );
                                    if( end < 0 )
                                        end = types.length( );
                                    if( start + len < end ) {
                                        noType = false;
                                        bf.append( types.substring( start + len, end ) );
                                    }
                                }
                            }
                        }
                        if( noType )
                            bf.append( "application/octet-stream" );

                        bf.append( "; name=\"" ).
                            append( fileName ).
                            append( "\"\r\nContent-Disposition: attachment; filename=\"" ).
                            append( fileName ).
                            append( "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" );

                        writeBytes( bf.toString().getBytes(), -1, dos );
                        bytesWritten += bf.length( );

                        // While the attachment uploads, the gauge is rescaled to the file's bytes
                        // and restored afterwards. The status shows the size rounded up to
                        // kilobytes, e.g. 1500 bytes as "2kb".
                        if( attachSize > 0 ) {
                            int savedMax = progressMax;
                            int savedProgress = progress;
                            progress = 0;
                            progressMax = attachSize;

                            bf.setLength( 0 );
                            bf.append( m.attachment ).
                                append( ' ' ).
                                append( ( attachSize + 1023 ) / 1024 ).
                                append( "kb" );
                            setStatus( bf.toString( ) );

                            // 60 bytes per read give 80 base64 characters per line. Each chunk is
                            // encoded on its own and ended with CRLF by sendLine(""), so when
                            // every read returns a full 60 bytes, only the last chunk can need '='
                            // padding. A cancel aborts the whole pass through the IOException.
                            byte[] raw = new byte[60];
                            while( attachSize > 0 ) {
                                int x = ims.read( raw, 0, 60 );
                                if( x > 0 ) {
                                    attachSize -= x;
                                    encodeTo( dos, null, 2, false, raw, x, -1 );
                                    sendLine( dos, "" );
                                    progress += x;
                                    updateProgress( false );
                                    if( cancelled )
                                        throw new IOException( MailMan.getText( "e05" ) );
                                    if( delayMs > 0 )
                                        Thread.sleep( delayMs );
                                }
                            }
                            progress = savedProgress;
                            progressMax = savedMax;
                        }

                        // Closing boundary and the lone "." line that ends DATA; sendLine adds the
                        // final CRLF. Without an attachment, CRLF "." alone ends the data.
                        bf.setLength( 0 );
                        bf.append( "\r\n\r\n--=PART0=" ).
                           append( "--\r\n." );

                        sendLine( dos, bf.toString( ) );
                        ims.close( );
                        ims = null;
                    }
                    else    {
                        sendLine( dos, "\r\n." );
                    }

                    expectReply( dis, (byte) '2', (byte) '5', (byte) '0' );
                    // After the 250 reply, the message's 0xff00 flag bits are cleared and 0x200 is
                    // set, so the 0x100 scans no longer pick it. The time is stored negated, and
                    // the store saves the updated item.
                    m.ownerIdFlags &= ~0xff00;
                    m.ownerIdFlags |= 0x200;
                    m.time = -System.currentTimeMillis( );
                    if( store != null )
                        store.save( m );
                    progress++;
                    doneCount++;
                }
                // done counts the messages whose transaction was started. Sending ends here after
                // the first account, however many accounts the list holds.
                log.append( MailMan.getText( "co16" ) ).
                    append( ' ' ).
                    append( done );
                break;
            }
            else    {
                int msgCount, msgSize, gotMsgs = 0;
                int deletedMsgs = 0;

                // STAT reply "+OK count size": expectOk leaves parsePos after "+OK", so the two
                // readNumber calls read the message count and the total size in bytes.
                sendLine( dos, "STAT" );
                expectOk( dis );
                msgCount = readNumber( );
                msgSize = readNumber( );

                // Polling downloads nothing. The first cycle stores the count as a baseline. A
                // later difference sets gotPolledMail and stores -5, which marks the change as
                // seen, so later cycles keep reporting new mail.
                if( polling ) {
                    if( cycles == 0 ) {
                        acc.lastMsgCount = msgCount;
                    }
                    else if( acc.lastMsgCount == -5 ) {
                        gotPolledMail = true;
                    }
                    else if( acc.lastMsgCount != msgCount ) {
                        gotPolledMail = true;
                        acc.lastMsgCount = -5;
                    }
                }
                else if( msgCount > 0 ) {
                    setStatus( MailMan.getText( "co17" ) );
                    chunk = new byte[4096];
                    byte[] buf = new byte[4096];
                    progress = 0;
                    // Two gauge steps per message: one for its LIST line and one for its UIDL
                    // line.
                    progressMax = msgCount * 2;

                    int fromIndex = 1;
                    boolean noFiltering = true;
                    // lastCount limits the download to the newest messages. E.g. 50 messages on
                    // the server and lastCount 10 give fromIndex 41, and sizes and uids are then
                    // fetched one message at a time. If lastCount is at least the message count,
                    // firstIndex is not positive and the full listing is used.
                    if( acc.lastCount > 0 ) {
                        int firstIndex = msgCount - acc.lastCount + 1;
                        if( firstIndex > 0 ) {
                            noFiltering = false;
                            fromIndex = firstIndex;
                        }
                    }

                    int sizes[] = null;
                    String uid[] = null;

                    if( noFiltering ) {
                        // grown while LIST lines arrive, up to msgCount + 1
                        int cap = ( msgCount < 64 ? msgCount + 1 : 64 );
                        sizes = new int[cap];
                        uid = new String[cap];
                        sendLine( dos, "LIST" );
                        expectOk( dis );

                        // Each LIST line must carry the expected message number; a gap or a
                        // different order sets hasErr and ends the listing.
                        for( int li = 1; li <= msgCount && !hasErr; li++ ) {
                            progress++;
                            updateProgress( true );
                            readResponse( dis );
                            int ai = readNumber( );
                            int si = readNumber( );
                            if( ai != li )
                                hasErr = true;
                            else    {
                                // The arrays are indexed by message number from 1, so they need
                                // msgCount + 1 slots. They double as lines arrive and never exceed
                                // that size, e.g. for 200 messages they grow from 64 to 128 to
                                // 201.
                                if( li >= sizes.length ) {
                                    int n = sizes.length * 2;
                                    if( n <= 0 || n > msgCount + 1 )
                                        n = msgCount + 1;
                                    int[] ns = new int[n];
                                    System.arraycopy( sizes, 0, ns, 0, sizes.length );
                                    sizes = ns;
                                    String[] nu = new String[n];
                                    System.arraycopy( uid, 0, nu, 0, uid.length );
                                    uid = nu;
                                }
                                sizes[li] = si;
                            }
                        }
                        // A multi-line reply ends with ".\r\n", hence the check for a three-byte
                        // line starting with '.'.
                        if( !hasErr ) {
                            readResponse( dis );
                            if( lineLength != 3 || lineBuf[0] != '.' ) {
                                hasErr = true;
                            }
                            else {
                                sendLine( dos, "UIDL" );
                                expectOk( dis );
                                for( int li = 1; li <= msgCount && !hasErr; li++ ) {
                                    progress++;
                                    updateProgress( true );
                                    readResponse( dis );
                                    // lastLine takes the rest of the UIDL line after the number,
                                    // without its CRLF, as the uid.
                                    int ai = readNumber( );
                                    if( ai != li )
                                        hasErr = true;
                                    else
                                        uid[li] = lastLine( );
                                }
                                readResponse( dis );
                                if( lineLength != 3 || lineBuf[0] != '.' ) {
                                    hasErr = true;
                                }
                            }
                        }
                    }
                    // Any listing failure leaves the account loop, so later accounts of this pass
                    // are not visited.
                    if( hasErr ) {
                        log.append( "\nError in 'LIST'!" );
                        hasErr = true;
                        break;
                    }

                    // For the download loop, the gauge switches to bytes of the mailbox as
                    // reported by STAT.
                    total = msgCount;
                    progressMax = msgSize;
                    progress = 0;

                    for( int li = fromIndex; li <= msgCount; li++ ) {
                        int prog = progress;
                        setProgressStatus( li, "" );
                        boolean inBox = false;
                        boolean delete = false;
                        boolean suspended = false;
                        boolean getAll = acc.fetchWhole;
                        boolean fileDeleted = false;
                        boolean inDL = false;
                        MessageItem it = null;

                        String uidString;
                        int serverSize;
                        // In per-message mode, the LIST n and UIDL n replies start with "+OK n",
                        // and n is checked against the requested number.
                        if( noFiltering ) {
                            int ui = li;
                            uidString = uid[ui];
                            serverSize = sizes[ui];
                        }
                        else    {
                            sendLine( dos, "LIST " + li );
                            expectOk( dis );
                            if( readNumber() != li ) {
                                log.append( "\nError in 'LIST'!" );
                                hasErr = true;
                                break;
                            }
                            serverSize = readNumber( );
                            sendLine( dos, "UIDL " + li );
                            expectOk( dis );
                            if( readNumber() != li ) {
                                log.append( "\nError in 'LIST'!" );
                                hasErr = true;
                                break;
                            }
                            skipSpaces( );
                            uidString = lastLine( );
                        }

                        {
                            int len;
                            if( ( len = uidString.length() ) > 0 ) {
                                // Matches a known message of this account by its whole uid;
                                // the flags of that item decide delete, full fetch or skip.
                                for( it = (MessageItem)items; it != null; it = (MessageItem)it.next ) {
                                    if( it.accountId == accountId && it.uid.equals( uidString ) )
                                        break;
                                }
                                if( it != null ) {
                                    // Bit 0x400: delete on the server without downloading and
                                    // update the stored item afterwards. Bit 0x200: download again
                                    // in full, even above maxSize. Bit 0x4000: download the top
                                    // lines. Otherwise the message is already stored, so it is
                                    // skipped, and it is deleted on the server unless bit 0x800
                                    // marks it as kept there.
                                    if( ( it.ownerIdFlags & 0x400 ) != 0 ) {
                                        suspended = delete = inBox = true;
                                    }
                                    else if( ( it.ownerIdFlags & 0x200 ) != 0 ) {
                                        getAll = true;
                                        fileDeleted = true;
                                    }
                                    else if( ( it.ownerIdFlags & 0x4000 ) != 0 ) {
                                        inDL = true;
                                    }
                                    else    {
                                        inBox = true;
                                        if( ( it.ownerIdFlags & 0x800 ) == 0 ) {
                                            delete = true;
                                        }
                                    }
                                }
                            }
                        }

                        int maxSize = acc.maxSize;

                        // Only messages not already in the box are transferred. estSize adds 10%
                        // to the server size, e.g. 20000 bytes give 22000. Messages under
                        // autoFetchSize are fetched whole, messages over maxSize only partly
                        // unless a full refetch was asked for, and a size of 0 or less is never
                        // fetched whole.
                        if( !inBox ) {
                            // estimated size on the device
                            int estSize = serverSize + serverSize / 10;
                            if( serverSize <= 0 )
                                getAll = false;
                            else if( estSize < acc.autoFetchSize )
                                getAll = true;
                            if( getAll && estSize > maxSize && !fileDeleted )
                                getAll = false;
                            // A negative free-space value skips the check. Too little space aborts
                            // the account with an error before the download starts.
                            int free = 0;
                            if( getAll && ( free = Stream.freeSpace( ) ) >= 0 &&
                                free < estSize ) {
                                throw new IOException( MailMan.getText( "co19" ) );
                            }
                            // maxLines stays 0 unless fetchTop or a top-lines request applies, so
                            // the partial fetch is then "TOP n 0", headers only.
                            int maxLines = 0;
                            boolean truncated = false;
                            if( !getAll && ( acc.fetchTop || inDL ) ) {
                                maxLines = acc.topLines;
                                truncated = true;
                            }
                            sendLine( dos, ( getAll ? "RETR " : "TOP " ) + li +
                                ( getAll ? "" : " " + maxLines ) );
                            expectOk( dis );

                            Throwable deferredError = null;
                            // A stored item reuses its file id and so its temporary file name,
                            // while new messages use the current time. The download goes to a
                            // temporary .eml file, which the store takes over on a successful
                            // save.
                            long fileId = ( it == null ? -1 : it.fileId );
                            if( fileId == -1 )
                                fileId = System.currentTimeMillis( );
                            tmpFile = Stream.tempDir( ) + fileId + ".eml";
                            tms = Stream.open( tmpFile, 17 );

                            int fileBytes = 0;
                            int bodyLines = 0;
                            int headerBytes = -1;
                            int bufLen = 0;
                            try {
                                for( ;; ) {
                                    int ai = readLine( dis, chunk, 0 );
                                    // ".\r\n" ends RETR/TOP; a doubled leading dot is reduced to
                                    // one, e.g. "..\r\n" becomes ".\r\n" and "..x\r\n" ".x\r\n".
                                    if( ai == 3 && chunk[0] == '.' )
                                        break;
                                    // undo dot-stuffing
                                    if( ai >= 4 && chunk[0] == '.' &&
                                        chunk[1] == '.' ) {
                                        System.arraycopy( chunk, 1, chunk, 0, --ai );
                                    }
                                    // Every line, including the terminator, is written to the
                                    // file, and each line that still fits whole into the 4096-byte
                                    // buf is also copied there for setData. The first line of two
                                    // bytes or fewer, the blank line after the headers, fixes
                                    // headerBytes as the file offset where the body starts, and
                                    // bodyLines counts from that line on.
                                    tms.write( chunk, 0, ai );
                                    fileBytes += ai;
                                    if( bufLen + ai < buf.length ) {
                                        System.arraycopy( chunk, 0, buf, bufLen, ai );
                                        bufLen += ai;
                                    }
                                    if( headerBytes == -1 && ai <= 2 )
                                        headerBytes = fileBytes;
                                    if( headerBytes != -1 )
                                        bodyLines++;
                                    // Progress adds the line length without its CRLF.
                                    progress += ai - 2;
                                    updateProgress( false );
                                }
                            }
                            catch( Throwable err ) {
                                // When a full download breaks off after the headers were complete,
                                // the part received is kept as a truncated message, and the error
                                // is rethrown only after it is saved. Otherwise the error
                                // propagates at once, and the outer handler closes and deletes the
                                // temporary file.
                                if( getAll && headerBytes != -1 ) {
                                    getAll = false;
                                    truncated = true;
                                    deferredError = err;
                                }
                                else    {
                                    throw err;
                                }
                            }
                            tms.close( );
                            if( it == null )
                                it = new MessageItem( );
                            // A download without a blank line is treated as headers only.
                            if( headerBytes == -1 )
                                headerBytes = fileBytes;
                            it.ownerIdFlags &= ~0x2000;
                            // A TOP reply with fewer body lines than asked for contains the whole
                            // message, so it is stored as complete; bodyLines also counts the
                            // blank line before the body.
                            if( !getAll && bodyLines > 0 && maxLines > 0 && bodyLines <= maxLines ) {
                                truncated = false;
                                getAll = true;
                            }
                            // Bit 0x800 records that the message stays on the server: it is set
                            // for partial downloads and when the account keeps mail on the server.
                            it.ownerIdFlags &= ~0x800;
                            if( !getAll || acc.keepOnServer ) {
                                it.ownerIdFlags |= 0x800;
                            }
                            // A failing setData aborts the account with an error that names the
                            // save.
                            if( !it.setData( serverSize, uidString, fileId, fileBytes, headerBytes,
                                getAll, truncated, buf, bufLen ) ) {
                                throw new Exception( "Can't save!" );
                            }
                            it.ownerIdFlags |= 0x10;
                            it.time = System.currentTimeMillis( );
                            it.accountId = accountId;
                            // When the store accepts the item, it takes over the temporary file,
                            // so tmpFile and tms are cleared to keep it from being deleted below.
                            // A full download is then deleted on the server unless the account
                            // keeps mail there. If the store refuses, the file is deleted and the
                            // message does not count as received.
                            if( store != null && store.save( it ) ) {
                                tmpFile = null;
                                tms = null;
                                gotMsgs++;
                                doneCount++;
                                if( getAll && !acc.keepOnServer )
                                    delete = true;
                            }
                            if( tms != null )
                                tms.close( );
                            tms = null;
                            if( tmpFile != null ) {
                                try { Stream.delete( tmpFile ); }
                                catch( Throwable t ) {}
                            }
                            tmpFile = null;
                            if( deferredError != null ) {
                                throw deferredError;
                            }
                        }
                        // DELE is sent only for a message that was saved or marked for deletion;
                        // an item flagged with 0x400 is then updated in the store with code 100.
                        if( delete ) {
                            sendLine( dos, "DELE " + li );
                            deletedMsgs++;
                            expectOk( dis );
                            if( suspended )
                                store.update( it, 100 );
                        }
                        // The gauge is resynchronised to the server size, whatever was actually
                        // read, so skipped messages advance it too.
                        progress = prog + serverSize;

                        // The uid is dropped once used, freeing memory during long listings.
                        if( noFiltering ) {
                            uid[li] = null;
                        }

                        // Cancel is honoured between messages; the log then reports fewer received
                        // than total.
                        if( cancelled )
                            break;
                    }

                    // Closing sends QUIT, and under POP3 the server carries out the DELE commands
                    // of the session only then.
                    closeAll( conn, dis, dos );
                    dis = null;
                    dos = null;
                    conn = null;
                    // Logs received/total, where total is the server count even when only the
                    // newest messages were considered.
                    log.append( '\n' ).
                        append( MailMan.getText( "co20" ) ).
                        append( ' ' ).
                        append( gotMsgs ).
                        append( '/' ).
                        append( total );
                    if( deletedMsgs > 0 ) {
                        log.append( '\n' ).
                            append( MailMan.getText( "co21" ) ).
                            append( ' ' ).
                            append( deletedMsgs );
                    }
                }
                else    {
                    log.append( '\n' ).
                        append( MailMan.getText( "co18" ) );
                }

                // After a normal receive, stored messages of this account that still carry bit
                // 0x400 are updated with code 100. The next link is read before the update, so the
                // walk goes on even if update changes cur's links, and items is reset because the
                // list may have changed.
                if( !polling && accountId != 0 && store != null ) {
                    for( MessageItem it = (MessageItem)store.messages.first; it != null; ) {
                        MessageItem cur;
                        cur = it;
                        it = (MessageItem)it.next;
                        if( cur.accountId != accountId )
                            continue;
                        if( ( cur.ownerIdFlags & 0x400 ) == 0 )
                            continue;
                        store.update( cur, 100 );
                    }
                    items = store.messages.first;
                }
            }

            // Next account; sending never gets here because its branch breaks.
            acc = (AccountItem)acc.next;
            if( acc != null )
                log.append( '\n' );

            }

            }
            catch( Throwable t )
            {
                // The log entry pairs the last status text with the exception message, which shows
                // the step at which the pass failed; an empty message becomes "Error!".
                hasErr = true;
                String err = t.getMessage();
                if( err == null || err.length() <= 0 )
                    err = "Error!";
                log.append( '\n' ).
                    append( status ).
                    append( ':' ).
                    append( err );
            }

            // Cleanup of a download interrupted by an exception: the temporary file is closed and
            // deleted unless the store took it over.
            if( tms != null )
                tms.close( );
            if( tmpFile != null ) {
                try { Stream.delete( tmpFile ); }
                catch( Throwable t ) {}
            }

            // Byte totals as read/written, cumulative for this instance.
            log.append( '\n' ).
                append( MailMan.getText( "co22" ) ).
                append( ":\n" ).
                append( bytesRead ).
                append( '/' ).
                append( bytesWritten );

            // Connections are closed at the end of every pass, and contacts is cleared, so the
            // next pass reloads them when needed.
            closeAll( conn, dis, dos );
            dis = null;
            dos = null;
            conn = null;
            contacts = null;

            if( ims != null )
                ims.close( );

            // Only a polling pass loops. hasErr is reset per cycle, and cycles advances only after
            // an error-free pass, so a failed first pass records the baseline again.
            if( !polling )
                break;

            if( !hasErr )
                cycles++;

            hasErr = false;

            // No change: wait pollMinutes minutes in one-second steps with the gauge counting
            // seconds, e.g. 15 minutes is 900 steps, then start the next pass unless cancelled.
            if( !gotPolledMail ) {
                setStatus( MailMan.getText( "co26" ) );
                int k = pollMinutes * 60;
                progress = 0;
                progressMax = k;
                updateProgress( true );
                try {
                    while( k > 0 && !cancelled ) {
                        Thread.sleep( 1000 );
                        updateProgress( false );
                        k--;
                        progress++;
                    }
                }
                catch( Throwable t ) {}
                if( !cancelled )
                    continue;
            }
            else    {
                // New mail: repeat the alert until cancelled. Each round calls notifyUser, waits
                // while status bit 1 of the media module is set, then pauses 30 seconds; without a
                // media module the loop ends after one call.
                setStatus( MailMan.getText( "co25" ) );
                try {
                    while( !cancelled ) {
                        notifyUser( false, 1 );
                        if( mediaCtl == null )
                            break;
                        for( ;; ) {
                            if( cancelled )
                                break;
                            if( ( mediaCtl.getStatus( ) & 1 ) == 0 )
                                break;
                            Thread.sleep( 1000 );
                        }
                        for( int k = 30; !cancelled && k > 0; k-- )
                            Thread.sleep( 1000 );
                    }
                    if( mediaCtl != null )
                        mediaCtl.control( 10 );
                }
                catch( Throwable t ) {}
            }

            // Polling ends here. restartPending, set by the poll command while busy, runs the loop
            // once more as a normal receive pass.
            cancelled = false;
            polling = false;
            if( !restartPending )
                break;

        }

        // Final alert for the result; doneCount is the number of messages sent or saved over the
        // whole run. The log then becomes the status text.
        notifyUser( hasErr, doneCount );

        setStatus( log.toString( ) );

    }

    /**
     * Resets the read-ahead buffer, then sends QUIT without waiting for the reply and closes
     * output, input and connection. Each step is guarded, so a failure in one still lets the
     * others close. QUIT ends both POP3 and SMTP sessions.
     */
    void closeAll( Connection conn,
        DataInputStream dis, DataOutputStream dos )
    {
        inLen = inPos = 0;
        if( dos != null ) {
            try {
                try {
                    sendLine( dos, "QUIT" );
                }
                catch( Throwable t )
                {
                }
                dos.close( );
            }
            catch( Throwable t )
            {
            }
        }
        try {
            if( dis != null )
                dis.close( );
        }
        catch( Throwable t )
        {
        }
        try {
            if( conn != null )
                conn.close( );
        }
        catch( Throwable t )
        {
        }
    }

    /**
     * Advances parsePos past spaces, staying within the current line.
     */
    void skipSpaces( )
    {
        while( parsePos < lineLength && lineBuf[parsePos] == ' ' )
            parsePos++;
    }

    /**
     * Reads one line and requires "+OK" and at least 5 bytes, i.e. "+OK\r\n". parsePos is set
     * after the status, so readNumber can read the arguments. Otherwise the IOException carries
     * the server line, CRLF included, as its message.
     */
    void expectOk( DataInputStream dis )
        throws IOException
    {
        readResponse( dis );
        parsePos = 3;
        if( lineLength < 5 || lineBuf[0] != '+' ||
                              lineBuf[1] != 'O' ||
                              lineBuf[2] != 'K' )
                throw new IOException( new String( lineBuf, 0, lineLength ) );
    }

    /**
     * Reads reply lines until one has the given three-digit code and a space in fourth position;
     * e.g. "250-SIZE" is skipped and "250 OK" ends the reply. Any other line throws with its text.
     * Returns true whenever it does not throw, with parsePos just after the code.
     */
    boolean expectReply( DataInputStream dis,
        byte c0, byte c1, byte c2 )
        throws IOException
    {
        for( ;; ) {
            readResponse( dis );
            if( lineLength >= 4 &&
                lineBuf[0] == c0 &&
                lineBuf[1] == c1 &&
                lineBuf[2] == c2 ) {
                // '-' marks a continuation line of a multi-line reply
                if( lineBuf[3] == '-' )
                    continue;
                else if( lineBuf[3] == ' ' )
                    break;
            }
            throw new IOException( new String( lineBuf, 0, lineLength ) );
        }
        parsePos = 4;
        return true;
    }

    /**
     * Parses a decimal number at parsePos after leading spaces and stops at the first non-digit;
     * e.g. "+OK 12 3456" from parsePos 3 yields 12, then 3456. At least one digit is required, and
     * a value above 214748363 before another digit throws, so the result never overflows.
     */
    int readNumber( )
        throws IOException
    {
        int ret = 0, digits = 0;
        skipSpaces( );
        while( parsePos < lineLength ) {
            byte c = lineBuf[parsePos];
            if( c < '0' || c > '9' )
                break;
            if( ret > ( Integer.MAX_VALUE - 9 ) / 10 )
                throw new IOException( "Bad format!" );
            ret = ( ret * 10 ) + c - '0';
            digits++;
            parsePos++;
        }
        if( digits == 0 )
            throw new IOException( "Bad format!" );
        return ret;
    }

    /**
     * Sends the text plus CRLF through lineBuf, converting it with the platform default encoding.
     * This overwrites the last response held there, so callers read the reply afterwards.
     */
    void sendLine( DataOutputStream dos, String line )
        throws IOException
    {
        byte[] ba = line.getBytes( );
        int ll = ba.length;
        System.arraycopy( ba, 0, lineBuf, 0, ll );
        lineBuf[ll++] = '\r';
        lineBuf[ll++] = '\n';
        writeBytes( lineBuf, ll, dos );
        bytesWritten += ll;
    }

    /**
     * Returns the rest of the current line after spaces, dropping its last two bytes, the CRLF
     * that readLine keeps.
     */
    String lastLine( )
        throws IOException
    {
        while( parsePos < lineLength && lineBuf[parsePos] == ' ' )
            parsePos++;
        return new String( lineBuf, parsePos, lineLength - parsePos - 2 );
    }

    /**
     * Copies bytes from the read-ahead buffer into buf up to and including the line end and
     * returns the count. CR sets state to 1, LF adds 1 and any other byte resets it to 0, so
     * "\r\n" ends a line (state 2) and so do two LFs in a row. When the buffer is empty, it spins
     * with yield until data is available, throwing if cancelled.
     */
    int readLine( DataInputStream dis, byte[] buf, int offset )
        throws IOException
    {
        int state = 0, start = offset;

        while( state != 2 ) {
            if( inPos < inLen ) {
                byte c = inBuf[inPos++];
                bytesRead++;
                if( c == '\r' )
                    state = 1;
                else if( c == '\n' )
                    state++;
                else    state = 0;
                buf[offset++] = c;
                continue;
            }

            while( dis.available() <= 0 || cancelled ) {
                if( cancelled )
                    throw new IOException( MailMan.getText( "e05" ) );
                Thread.yield( );
            }

            // Reading no more than available() and no more than 128 bytes keeps read from
            // blocking, so the cancel check above stays responsive.
            inLen = dis.available( );
            if( inLen > inBuf.length )
                inLen = inBuf.length;
            inPos = 0;

            inLen = dis.read( inBuf, 0, inLen );
        }

        return offset - start;
    }

    /**
     * Reads the next server line into lineBuf and rewinds the parse cursor.
     */
    void readResponse( DataInputStream dis )
        throws IOException
    {
        lineLength = readLine( dis, lineBuf, 0 );
        parsePos = 0;
    }

    /**
     * A negative size writes the whole array.
     */
    void writeBytes( byte[] bytes, int size, DataOutputStream dos )
        throws IOException
    {
        if( size < 0 )
            size = bytes.length;
        dos.write( bytes, 0, size );
    }

    /**
     * Base64-encodes the string without a stream, so the result is left in lineBuf, and input too
     * long for one 512-character line throws. Control characters are dropped. E.g. "M" encodes as
     * "TQ==".
     */
    String encodeBase64( String data )
        throws IOException
    {
        if( encodeTo( null, data, 2, true, null, 0, 0 ) < 0 )
            throw new IOException( "Error!" );
        return new String( lineBuf, 0, lineLength );
    }

    /**
     * Appends ' "name" <email>', or ' <email>' without a name. The leading space lets the caller
     * fold the header after ",\r\n".
     */
    void appendAddress( StringBuffer bf, String name, String email, int codePage )
        throws IOException
    {
        if( name != null && name.length() > 0 ) {
            bf.append( " \"" );
            appendEncoded( bf, name, codePage );
            bf.append( '"' );
        }
        bf.append( " <" ).append( email ).append( '>' );
    }

    /**
     * Encodes in quoted-printable mode. If no byte needed escaping (result 1), the text is
     * appended as it is; otherwise it is wrapped as =?charset?Q?...?=. E.g. "Ann Lee" has a space,
     * which is escaped, giving =?charset?Q?Ann=20Lee?=. Input too long for one line throws.
     */
    void appendEncoded( StringBuffer bf, String data, int codePage )
        throws IOException
    {
        int result;
        if( ( result = encodeTo( null, data, 1, true, null, 0, codePage ) ) < 0 )
            throw new IOException( "Error!" );
        if( result == 1 ) {
            bf.append( new String( lineBuf, 0, lineLength ) );
        }
        else    {
            bf.append( "=?" ).
               append( MailMan.charsetName( codePage ) ).
               append( "?Q?" ).
               append( new String( lineBuf, 0, lineLength ) ).
               append( "?=" );
        }
    }

    // mode 1: quoted-printable (headers), 2: base64, otherwise raw 8-bit.
    // Returns 2 if anything had to be encoded, 1 if not, -1 if the result
    // does not fit into one line and there is no stream to flush it to.
    int encodeTo( DataOutputStream dos, String text, int mode, boolean dropControls,
                  byte[] buffer, int size, int codePage )
        throws IOException
    {
        // lp is the write position in lineBuf; buf and bN hold pending base64 bits; prevH counts
        // the characters left in the current 4-character base64 group for padding; word, wf and
        // nhi queue UTF-8 continuation bytes; inext queues the LF after an inserted CR.
        int lp = 0, ret = 1, buf = 0, bN = 0;
        int prevH = 4;
        int c = 0;

        int wf[] = null;
        int word = 0;
        int nhi = 0;
        boolean inext = false;
        // For code pages below 100, characters found in this table are mapped to 128 plus their
        // index.
        String wline = MailMan.codePageChars( codePage );

        if( codePage >= 100 ) {
            wf = new int[4];
        }

        // The line limit is 512 bytes, or less with a smaller lineBuf. The rest of lineBuf holds
        // what can be written past the limit: a three-byte escape, the soft break and the CRLF.
        int maxLine = 512;
        if( ( maxLine = lineBuf.length ) > 512 )
            maxLine = 512;
        if( text != null )
            size = text.length( );
        if( maxLine < 10 )
            throw new IOException( "Error!" );

        // The loop continues past the last input while base64 bits remain, to flush them.
        for( int i = 0; i < size || bN > 0; i++ ) {

            // Input comes from text when given, else from the first size bytes of buffer, e.g.
            // attachment chunks.
            if( i < size ) {
                if( text != null ) {
                    c = text.charAt( i );
                    // With dropControls set, control characters are dropped, keeping header values
                    // and AUTH strings on one line.
                    if( dropControls && c >= 0 && c < 32 )
                        continue;
                    // A '.' that starts a body line is doubled, so the server keeps it and a line
                    // of a single '.' does not end the SMTP DATA section early.
                    if( c == '.' && mode == 0 && ( i == 0 || text.charAt( i - 1 ) == '\n' ) )
                        lineBuf[lp++] = (byte) '.';
                    if( codePage >= 100 ) {
                        // UTF-8: continuation bytes go to wf
                        c &= 0xFFFF;
                        word = 0;
                        nhi = 0;
                        if( c < 128 )
                            word = 0;
                        else if( c < 0x800 )
                            word = 1;
                        else if( c < 0x10000 )
                            word = 2;
                        // Encodes to UTF-8: c becomes the lead byte and wf holds the following
                        // bytes in order. E.g. U+00E9 gives wf[0] 0xA9 and lead 0xC3. U+20AC gives
                        // wf[1] 0xAC, wf[0] 0x82 and lead 0xE2, because setting 0x800 before the
                        // second shift yields the 0xE0 prefix.
                        switch( word ) {
                        case 2:
                            wf[1] = 0x80 | ( c & 0x3f );
                            c >>= 6;
                            c |= 0x800;
                        case 1:
                            wf[0] = 0x80 | ( c & 0x3f );
                            c >>= 6;
                            c |= 0xC0;
                            break;
                        }
                    }
                    else if( wline != null ) {
                        int wi;
                        if( ( wi = wline.indexOf( c ) ) >= 0 )
                            c = 128 + wi;
                    }
                    // Only the low byte is emitted.
                    c &= 0xFF;
                    boolean hadCR = false;
                    if( i > 0 && text.charAt( i - 1 ) == '\r' )
                        hadCR = true;
                    // A bare LF is emitted as CR, and the queued LF follows in the inner loop, so
                    // body lines end with CRLF; an existing "\r\n" is left as it is.
                    if( c == '\n' && !hadCR ) {
                        c = '\r';
                        inext = true;
                    }
                }
                else    c = buffer[i] & 0xFF;
            }

            boolean takeByte = true;
            // Emits output for the current byte; the loop repeats for a queued LF, for further
            // base64 characters and for UTF-8 continuation bytes.
            for( ;; ) {
                if( mode == 1 ) {
                    // Quoted-printable: ASCII passes through except '.', space, '=' and '?',
                    // which, like bytes above 127, become =XX, e.g. space as "=20" and '=' as
                    // "=3D". Any escape sets the result to 2.
                    if( c <= 127 && c != '.' && c != ' ' &&
                        c != '=' && c != '?' ) {
                        lineBuf[lp++] = (byte) c;
                    }
                    else    {
                        ret = 2;
                        lineBuf[lp++] = (byte) '=';
                        lineBuf[lp++] = (byte) "0123456789ABCDEF".charAt( ( c & 240 ) >> 4 );
                        lineBuf[lp++] = (byte) "0123456789ABCDEF".charAt( ( c & 15 ) );
                    }
                }
                else if( mode == 2 ) {
                    ret = 2;
                    // Base64: each input byte adds 8 bits, and one 6-bit character is taken per
                    // step. With more than 6 bits left, the loop repeats without taking a new
                    // byte. After the input ends, the remaining bits are padded with zero bits.
                    if( takeByte && i < size ) {
                        buf = ( buf << 8 ) | c;
                        bN += 8;
                    }
                    if( bN > 0 ) {
                        int v;
                        if( bN > 6 ) {
                            v = buf >> ( bN - 6 );
                            bN -= 6;
                        }
                        else    {
                            if( bN < 6 ) {
                                v = buf << ( 6 - bN );
                            }
                            else    {
                                v = buf;
                            }
                            bN = 0;
                        }
                        v &= 0x3F;
                        // Maps 0..25 to 'A'..'Z', 26..51 to 'a'..'z', 52..61 to '0'..'9', then 62
                        // to '+' and 63 to '/'.
                        if( v <= 25 )
                            v += 65;
                        else if( v <= 51 )
                            v += 71;
                        else if( v <= 61 )
                            v -= 4;
                        else if( v == 62 )
                            v = '+';
                        else if( v == 63 )
                            v = '/';
                        lineBuf[lp++] = (byte) v;
                        if( --prevH <= 0 )
                            prevH = 4;
                    }
                    // At the end, the open group is filled with '=' up to four characters; e.g.
                    // the one input byte "M" gives "TQ" plus two '='.
                    if( i >= size && bN == 0 && prevH < 4 ) {
                        int iv = 0;
                        while( iv < prevH ) {
                            lineBuf[lp++] = (byte) '=';
                            iv++;
                        }
                        break;
                    }
                }
                else    {
                    lineBuf[lp++] = (byte) c;
                }
                // On reaching the limit, the line is flushed with CRLF, preceded by '=' as a soft
                // break in quoted-printable mode. Without a stream, the result cannot span lines,
                // so -1 is returned.
                if( lp >= maxLine ) {
                    if( dos == null )
                        return -1;
                    if( mode == 1 )
                        lineBuf[lp++] = (byte) '=';
                    lineBuf[lp++] = '\r';
                    lineBuf[lp++] = '\n';
                    writeBytes( lineBuf, lp, dos );
                    bytesWritten += lp;
                    lp = 0;
                }
                if( inext ) {
                    c = '\n';
                    inext = false;
                    continue;
                }
                if( bN > 6 ) {
                    takeByte = false;
                    continue;
                }
                if( word <= 0 )
                    break;
                word--;
                c = wf[nhi++];
            }
        }
        // Leftover output goes to the stream; without a stream it stays in lineBuf, and lineLength
        // gives its size. With a stream, lineLength ends at 0.
        if( lp > 0 && dos != null ) {
            writeBytes( lineBuf, lp, dos );
            bytesWritten += lp;
            lp = 0;
        }
        lineLength = lp;
        return ret;
    }

    /**
     * Plays the alert for a result through the media module, loading it on first use; without the
     * module nothing happens. The order is an optional backlight flash, then the melody, then
     * vibration.
     */
    void notifyUser( boolean hasErr, int newCount )
    {
        boolean playBundled = false;

        if( mediaCtl == null )
            mediaCtl = (MediaPlayerBackend)MailMan.loadModule( "mediactl", false );
        if( mediaCtl != null ) {

            if( Settings.getInt( "flashBacklight", 0 ) == 1 )
                mediaCtl.flashBacklight( 3000 );

            try {
                if( Settings.getInt( "melodyPlay", 1 ) == 1 ) {
                    String melody = "";
                    if( hasErr ) {
                        melody = Settings.getString( "melodyPathErr", "" ).trim();
                        if( melody.length() <= 0 ) {
                            melody = "/res/mailactionerr.mid";
                            playBundled = true;
                        }
                    }
                    else if( newCount > 0 ) {
                        melody = Settings.getString( "melodyPathOK", "" ).trim();
                        if( melody.length() <= 0 ) {
                            melody = "/res/mailactionok.mid";
                            playBundled = true;
                        }
                    }
                    else    {
                        melody = Settings.getString( "melodyPath", "" ).trim();
                        if( melody.length() <= 0 ) {
                            melody = "/res/mailaction.mid";
                            playBundled = true;
                        }
                    }
                    if( !playBundled ) {
                        mediaCtl.open( "file://" +
                           melody.replace( '\\', '/' ), 0 );
                    }
                    else    {
                        // In this branch playBundled is true, so the second argument is 1.
                        mediaCtl.open( melody, playBundled ? 1 : 0 );
                    }
                    mediaCtl.control( 1 );
                }
            }
            catch( Exception e )
            {
                // A melody failure only adds a log line; vibration still follows.
                log.append( "\nMelody: " ).append( e.getMessage() );
            }

            try {
                // Vibrates for the configured number of seconds, 5 by default; zero or less skips
                // vibration.
                int vibSeconds = Settings.getInt( "vibrate", 5 );
                if( vibSeconds <= 0 )
                    return;
                mediaCtl.vibrate( vibSeconds * 1000 );
            }
            catch( Exception e )
            {
            }

        }
    }

    // hooks called by the MultiME runtime
    public static void staticClinitSuperClone( )
    {
        // Makes the same registration call as the static initializer.
        MultiME.classLoaded( "bv" );
    }

    public static void staticSuperCleaningRoutine( )
    {
    }

}
