/*
 * Turns one text record of named fields into a FractalSpec, either from command-line style args or
 * from a log file. readArgFile sets up a StreamTokenizer and lets skipToRightId move past the
 * wanted log_id. It then hands each field-name word to fillField, which reads the value through
 * readNumber, readInteger, readFraction, readBigInteger or readBigDecimal. The tokens cursor, the
 * values being filled and the color_cycles_ setting are shared by these methods, and every helper
 * leaves the cursor on the first token after what it read. Error text and any record comment go
 * into one buffer, which is passed to FTCentral.message and kept for getComment.
 */
package us.dorvetia.fractaltop;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.math.BigDecimal;
import java.math.BigInteger;

/** Reads in series of formatted parameters that specify a fractal.
 *	These are normally called "args" for command line args;
 *	and can be read from one of our log_file records.
 **/
public class FTArgReader
{
  /**
   * Shared cursor for all read helpers; after each helper returns, the current token is the next
   * one not yet used.
   */
  private StreamTokenizer tokens;
  /**
   * Replaced by a new FractalSpec on each readArgFile call; fillField writes into it field by
   * field.
   */
  private FractalSpec values;
  /**
   * Negative means no ccycles seen yet. readArgFile does not reset it, so a value read earlier
   * stays in effect on the same reader.
   */
  private double color_cycles_ = -1.0;
  /**
   * Empty until the first readArgFile, then the trimmed message text from that read.
   */
  private String comment_ = "";

  /** Returns the comment and error text collected by the last read. **/
  public String getComment() { return comment_; }

  /** Reads the record whose log_id matches,
   *  or the first record found when log_id is negative.
   */
  public FractalSpec readArgFile(Reader r, int log_id)
  {
    // default only for handling older args without certain fields:
    values = new FractalSpec();
    // depth -1 keeps the ccycles branch from computing loops_per_color before a depth arrives.
    // version 1.4 picks the 254 divisor and the pre-3 fraction format unless the record gives its
    // own version.
    values.depth = -1;
    values.version = 1.400;
    values.pix_height = 0;  // trigger square test later in processing (after pix_width is read)
    values.extraPrecision = 6;

    StringBuffer errs = new StringBuffer();

    tokens = new StreamTokenizer( r );
    tokens.eolIsSignificant( true ); // needed for comment code
    // Together these ranges turn every printable ASCII punctuation mark except the parentheses
    // into word characters, and the parentheses become separators. Number parsing stays in its
    // default form, so 1.5 arrives as TT_NUMBER and an exponent like e-05 arrives as its own word.
    tokens.wordChars('!','\'');
    tokens.whitespaceChars('(',')');
    tokens.wordChars('*','/');
    tokens.wordChars(':','@');
    tokens.wordChars('[','`');
    tokens.wordChars('{','~');
    // On success the current token is the matching log_id number.
    boolean all_ok = skipToRightId( log_id );
    if ( !all_ok )
    {
      FTCentral.message( "JQArgReader did not find the desired log-id", true );
      // A missing record yields null rather than a default spec.
      return null;
    }
    // read fields until the next record's "log_id" or end of input
    boolean gotEndOfRecord = false;
    try
    {
      // Moves past the log_id number. Numbers and end-of-line tokens between fields are skipped.
      // fillField leaves the cursor on the token after its value, so the loop does not advance
      // after calling it.
      tokens.nextToken();
      while ( tokens.ttype != tokens.TT_EOF && !gotEndOfRecord )
      {
        if ( tokens.ttype == tokens.TT_WORD )
        {
          if ( tokens.sval.equals("log_id") )
            gotEndOfRecord = true;
          else
            fillField( tokens.sval, errs );
        }
        else
          tokens.nextToken();
      }
    }
    catch ( Throwable uh_oh )
    {
      // Any exception from value parsing ends the read. Fields already set stay in values, which
      // is still returned along with the error text.
      errs.append( "\nRead error: " ).append( uh_oh.getMessage() );
    }

    String message = errs.toString();
    int last_newline = message.lastIndexOf( "\n" );
    // Drops a trailing newline that sits in the last three characters. For example, "Bad value:
    // range\n" has length 17 and its newline is at 16, which is at least 14, so the newline is
    // removed.
    if ( message.length() > 1 && last_newline >= 0 && last_newline >= message.length() - 3 )
      message = message.substring( 0, last_newline );
    FTCentral.message( message, false );

    comment_ = message;
    // Runs only after every field of the record has been stored.
    values.setCommonDenominators();
    return values;
  }

  /**
   * Matches are exact and case-sensitive; any other id comes back unchanged.
   */
  private String translateWhich( String which ) {
    // Maps older fractal ids to their current names
         if ( which.equals("Loop428")  ) { return "LoopTetra2";  }
    else if ( which.equals("LoopHCx")  ) { return "HcxPower2";   }
    else if ( which.equals("Loop22")   ) { return "Mandelbrot"; }
    else if ( which.equals("Loop23")   ) { return "MandelCube";  }
    return which;
  }

  // Advances to just past the "log_id" field whose number matches aim
  // (any number when aim < 0); false if the end of input is reached.
  private boolean skipToRightId( int aim )
  {
    try
    {
      // Reads word by word until it finds "log_id".
      tokens.nextToken();
      while ( tokens.ttype != tokens.TT_EOF )
      {
        if ( tokens.ttype != tokens.TT_WORD || !tokens.sval.equals("log_id") )
        {
          tokens.nextToken();
          continue;
        }
        tokens.nextToken(); // gobble over the log_id
        // If the token after log_id is not a number, or has the wrong value, the loop goes on from
        // that same token, so a "log_id" word right there is checked again. nval is a double, so a
        // value of 12.0 matches aim 12.
        if ( tokens.ttype == tokens.TT_NUMBER && ( aim < 0 || tokens.nval == aim ) )
          return true;
      }
    }
    catch (IOException err)
    {
      System.err.println( "skipToRightId: " + err.getMessage() );
    }
    // Also reached after an I/O error, which is printed to standard error.
    return false;
  }


  /**
   * Expects token to be a field name that has already been read. The first nextToken moves to its
   * value. A bad value consumes nothing more, so the loop sees the offending token again: a number
   * is skipped there, and a word is treated as the next field name.
   */
  private void fillField( String token, StringBuffer err_buf )
  throws IOException
  {
    tokens.nextToken();
    if ( token.equals("ct_r") || token.equals("Q1_r") )
    {
      // Accepts a word as well as a number because readFraction chooses its format from
      // values.version. The Q1_ names are read the same as the ct_ names, and Q2_ and Q3_ pair
      // with co_ and tr_ the same way below.
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: center.r\n");
      else
        values.center.setR( readFraction() );
    }
    else if ( token.equals("ct_i") || token.equals("Q1_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: center.i\n");
      else
        values.center.setI( readFraction() );
    }
    else if ( token.equals("ct_j") || token.equals("Q1_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: center.j\n");
      else
        values.center.setJ( readFraction() );
    }

    else if ( token.equals("ct_k") || token.equals("Q1_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: center.k\n");
      else
        values.center.setK( readFraction() );
    }

    else if ( token.equals("co_r") || token.equals("Q2_r") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: coeff.r\n");
      else
        values.coeff.setR( readFraction() );
    }
    else if ( token.equals("co_i") || token.equals("Q2_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: coeff.i\n");
      else
        values.coeff.setI( readFraction() );
    }
    else if ( token.equals("co_j") || token.equals("Q2_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: coeff.j\n");
      else
        values.coeff.setJ( readFraction() );
    }
    else if ( token.equals("co_k") || token.equals("Q2_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: coeff.k\n");
      else
        values.coeff.setK( readFraction() );
    }

    else if ( token.equals("tr_r") || token.equals("Q3_r") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: trans.r\n");
      else
        values.trans.setR( readFraction() );
    }
    else if ( token.equals("tr_i") || token.equals("Q3_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: trans.i\n");
      else
        values.trans.setI( readFraction() );
    }
    else if ( token.equals("tr_j") || token.equals("Q3_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: trans.j\n");
      else
        values.trans.setJ( readFraction() );
    }
    else if ( token.equals("tr_k") || token.equals("Q3_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER && tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: trans.k\n");
      else
        values.trans.setK( readFraction() );
    }

    else if ( token.equals("vx_r") )
    {
      // The vx, vy and vz parts and range take plain numbers only; readNumber folds in any
      // exponent word that follows.
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vx.r\n");
      else
        values.vx.r = readNumber();
    }
    else if ( token.equals("vx_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vx.i\n");
      else
        values.vx.i = readNumber();
    }
    else if ( token.equals("vx_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vx.j\n");
      else
        values.vx.j = readNumber();
    }
    else if ( token.equals("vx_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vx.k\n");
      else
        values.vx.k = readNumber();
    }
    else if ( token.equals("vy_r") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vy.r\n");
      else
        values.vy.r = readNumber();
    }
    else if ( token.equals("vy_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vy.i\n");
      else
        values.vy.i = readNumber();
    }
    else if ( token.equals("vy_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vy.j\n");
      else
        values.vy.j = readNumber();
    }
    else if ( token.equals("vy_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vy.k\n");
      else
        values.vy.k = readNumber();
    }
    else if ( token.equals("vz_r") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vz.r\n");
      else
        values.vz.r = readNumber();
    }
    else if ( token.equals("vz_i") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vz.i\n");
      else
        values.vz.i = readNumber();
    }
    else if ( token.equals("vz_j") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vz.j\n");
      else
        values.vz.j = readNumber();
    }
    else if ( token.equals("vz_k") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: vz.k\n");
      else
        values.vz.k = readNumber();
    }
    else if ( token.equals("range") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: range\n");
      else
        values.range = readNumber();
    }

    else if ( token.equals("hifi") )
    {
      // Only T, t, F or f are accepted. A value that is not a word leaves hifi_p unchanged and is
      // not consumed.
      if ( tokens.ttype == tokens.TT_WORD )
      {
        if ( tokens.sval.equals("T") || tokens.sval.equals("t") )
          values.hifi_p = true;
        else if ( tokens.sval.equals("F") || tokens.sval.equals("f") )
          values.hifi_p = false;
        else
        {
          err_buf.append("Bad value: hifi\n");
          values.hifi_p = false; // arbitrary ...
        }
        tokens.nextToken();
      }
    }
    else if ( token.equals("parallel") )
    {
      // A word value is consumed and dropped; anything else is left for the loop.
      if ( tokens.ttype != tokens.TT_WORD )
      {} // value ignored
      else
        tokens.nextToken();
    }
    else if ( token.equals("version") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: version\n");
      else
        values.version = readNumber();  /// MUST OCCUR BEFORE CALCS
    }
    else if ( token.equals("rangeOver") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: rangeOver\n");
      else
      {
        // The int casts in these branches truncate, so 3.7 becomes 3.
        values.rangeOver = (int)tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("colorsCount") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: colorsCount");
      else
      {
        values.colorsCount = (int) tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("interpolate") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: interpolate");
      else
      {
        values.interpolateColors = (int) tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("panels") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: panels\n");
      else
      {
        values.panels = (int) tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("panel_x") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: panel_x\n");
      else
      {
        values.panel_x = (int)tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("panel_y") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: panel_y\n");
      else
      {
        values.panel_y = (int)tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("width") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: picture width\n");
      else
      {
        values.pix_width = (int)tokens.nval;
	if ( values.pix_height == 0 )
          values.pix_height = values.pix_width; // in case "height" record slated to occur later
        tokens.nextToken();
      }
    }
    else if ( token.equals("height") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: picture height\n");
      else
      {
        values.pix_height = (int)tokens.nval;
        tokens.nextToken();
      }
    }
    else if ( token.equals("multwd") ) // now obsolete
    {
      // Checked and skipped; nothing is stored.
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: picture multwd\n");
      else
        tokens.nextToken();
    }
    else if ( token.equals("multht") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: picture multht\n");
      else
        tokens.nextToken();
    }

    else if ( token.equals("depth") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: depth\n");
      else
      {
        values.depth = (int)tokens.nval;
        if ( color_cycles_ > 0.0 )
          values.loops_per_color = values.depth / ( color_cycles_ *
                                (values.version==1.4 ? 254 : 255));
        tokens.nextToken();
      }
    }
    else if ( token.equals("id") )
    {
      if ( tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: power/id\n");
      else
      {
        values.which = tokens.sval;
        // The raw id is stored first and then replaced by its current name, if it has one.
        values.which = translateWhich( values.which );
        tokens.nextToken();
      }
    }

    // Color cycles become loops_per_color once depth is known
    else if ( token.equals("ccycles") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: color cycles\n");
      else
      {
        color_cycles_ = tokens.nval;
        // depth starts at -1, so this runs only after a positive depth has been read.
        if ( values.depth > 0 )
          values.loops_per_color = values.depth / ( color_cycles_ *
                                (values.version==1.4 ? 254 : 255));
        tokens.nextToken();
      }
    }

    else if ( token.equals("loops_per_color") )
    {
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: loops_per_color\n");
      else
      {
        // Sets the value directly. A later depth or ccycles field that recomputes it wins, since
        // the last assignment stands.
        values.loops_per_color = tokens.nval;
        tokens.nextToken();
      }
    }

    //speed/Logistics - no info to FractalSpec
    else if ( token.equals("pt_pix") )
    {
      // Checked and skipped.
      if ( tokens.ttype != tokens.TT_NUMBER )
        err_buf.append("Bad value: points per pixel\n");
      else
        tokens.nextToken();
    }

    //path to trap files
    else if ( token.equals("trapPathname") )
    {
      if ( tokens.ttype != tokens.TT_WORD )
        err_buf.append("Bad value: trapPathname\n");
      else 
      {
        // The path has to be a single word token, so spaces or parentheses would split it.
        values.trapPathname = tokens.sval;
        tokens.nextToken();
      }
    }

    else if ( token.equals("comment") )  // COMMENT FOLLOWS
    {
      // The record's comment text goes into the same buffer as the error messages, so it shows up
      // in the message and in getComment.
      err_buf.append("  "); // indent comment
      getInternalComment( err_buf );
      // If the comment ran to end of input, the cursor is already at EOF and stays there.
      tokens.nextToken(); // gobble over the "end_of_comment".
    }

    else
      err_buf.append( "Unknown field in args record: " ).append( token );
  } // END OF FillField


  // Reads the current number token as an int and advances
  private int readInteger()
  throws IOException
  {
    // intValue truncates toward zero, so 7.9 gives 7 and -7.9 gives -7.
    double ret_val = tokens.nval;
    tokens.nextToken();
    Double min_val = Double.valueOf( ret_val );
    return min_val.intValue();
  }

  // separate method since an exponent such as "e-05" arrives as its own word token
  private double readNumber()
  throws IOException
  {
    // For the input 1.5e-05 the tokenizer gives 1.5, then the word e-05. That word passes the
    // check below, v becomes -5, and the result is 1.5 * 10^-5.
    double ret_val = tokens.nval;
    tokens.nextToken();
    // Now check for scientific notation buried here
    if ( tokens.ttype == tokens.TT_WORD && (
         tokens.sval.indexOf("e")==0 || tokens.sval.indexOf("E")==0 )
	 && "-0123456789".indexOf( tokens.sval.charAt(1) ) >= 0
       )
    {
      // The word must start with e or E and have a minus sign or digit second, so "e12" gives v =
      // 12 and a value like 2.0e12 is rebuilt.
      int v = Integer.valueOf( tokens.sval.substring(1) );
      tokens.nextToken(); // gobble this word
      ret_val = ret_val * Math.pow( 10.0, v );
    }
    return ret_val;
  }

  // From version 3 on a fraction is a big numerator word followed by a denominator number;
  // older versions store a plain number or a big decimal word.
  private Fraction readFraction()
  throws IOException
  {
    // From version 3.0 the value is a word holding a marker character and then the numerator
    // digits, followed by a number for the denominator, which is truncated to int. A non-word here
    // throws an IOException, and readArgFile reports it as a read error.
    if ( values.version >= 3.0 )
    {
      if ( tokens.ttype != tokens.TT_WORD )
        throw new IOException("Error in JQArgReader.readFraction: prog version="+
		values.version+" is >= 3 yet have number for numerator!");
      else
      {
        BigInteger n = readBigInteger();
        int d = readInteger();
	return new Fraction( n, d );
      }
    }
    else	// might be the odd double amongst the fractions
    {
      // Before version 3 a numeric token is read as a double, including any exponent. A word is
      // read as a BigDecimal after its first character.
      if ( tokens.ttype == tokens.TT_NUMBER )
      {
        double nval = readNumber(); // typically handles scientific notation
	return new Fraction( nval );
      }
      else
      {
        BigDecimal bdval = readBigDecimal();
	return new Fraction( bdval );
      }
    }
  }

  // Reads a word token holding a decimal after its leading marker character
  private BigDecimal readBigDecimal()
  throws IOException
  {
    // The first character is dropped whatever it is. A parse failure is rethrown as an IOException
    // carrying its message, which readArgFile adds after "Read error:".
    String ret_val = new String(tokens.sval).substring(1); // skip the leading marker character
    tokens.nextToken();
    try
    {
      return new BigDecimal( ret_val );
    }
    catch( NumberFormatException err )
    {
      String dec_msg = err.getMessage();
      throw new IOException( dec_msg != null ? dec_msg : err.toString() );
    }
  }

  private BigInteger readBigInteger()
  throws IOException
  {
    // Same handling as readBigDecimal: drop the first character, advance, and turn a
    // NumberFormatException into an IOException.
    String str_val = tokens.sval.substring(1); // skip the leading marker character
    tokens.nextToken();
    try
    {
      return new BigInteger(str_val);
    }
    catch( NumberFormatException err )
    {
      String dec_msg = err.getMessage();
      throw new IOException( dec_msg != null ? dec_msg : err.toString() );
    }
  }


  // Copies the comment text up to "end_of_comment" (or end of input) into err_buf,
  // separating tokens by spaces and keeping line breaks.
  private void getInternalComment( StringBuffer err_buf )
  throws IOException
  {
    // Every token is followed by a space. Only a whole number sets last_chunk_was_a_word, so only
    // then can a following comma or colon pull that space back. For example, "3 , 4" becomes "3, 4
    // ": 3 is written, the space after it is removed before ",", and then 4 follows.
    boolean last_chunk_was_a_word = false;
    while ( tokens.ttype != tokens.TT_WORD || !tokens.sval.equals("end_of_comment") )
    {                                  
      switch ( tokens.ttype )
      {
        case StreamTokenizer.TT_EOF:
          // Returns at EOF without any "end_of_comment" token to consume.
          return;
        case StreamTokenizer.TT_EOL:
          err_buf.append("\n");
          last_chunk_was_a_word = false;
          break;
        case StreamTokenizer.TT_WORD:
        {
          String the_word = tokens.sval;
          if ( last_chunk_was_a_word &&
                ( the_word.startsWith( "," ) || the_word.startsWith( ":" ) ) )
            err_buf.setLength( err_buf.length() - 1 ); // drop the space before the punctuation
          err_buf.append( the_word );
          last_chunk_was_a_word = false;
          break;
        }
        case StreamTokenizer.TT_NUMBER:
        {
          double the_number = tokens.nval;
          // Whole numbers are written without a fraction part, so 2.0 prints as "2" while 2.5
          // stays "2.5".
          if ( the_number == Math.ceil( the_number ) ) // is an integer?
          {
            last_chunk_was_a_word = true;
            err_buf.append( (int)the_number );
          }
          else
          {
            last_chunk_was_a_word = false;
            err_buf.append( the_number );
          }
          break;
        }
        default:
	{
          // Other single-character tokens add only the separating space; the character itself is
          // not copied.
          last_chunk_was_a_word = false;
	}
      }
      err_buf.append( " " );
      // Advancing here means the loop condition finally stops on the "end_of_comment" word, and
      // fillField then consumes it.
      tokens.nextToken();
    }
  }

}
