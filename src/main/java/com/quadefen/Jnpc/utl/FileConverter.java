/*
 * Converts between raw bytes and a text form that holds each byte as two hex digits. The read
 * methods fill the shared fields: ReadTextFile and ReadInputStream keep the bytes, their text and
 * their hex string, while ReadBinFile and ReadBinByte decode a hex string back into m_strText. The
 * write methods only output what the last read left in m_strText or m_strBin, so a read must come
 * first. main decodes a hex file into a plain text file.
 */
package com.quadefen.Jnpc.utl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileConverter {
	
	static Logger log = Logger.getLogger("jnpc_log");
	
	byte[] m_textData = null;
	byte[] m_binData = null;
	String m_strBin="", m_strText="";
	
	/**
	 * Reads the file with one read into an array sized by available(), then builds m_strBin from
	 * those bytes; any exception prints its trace and returns false, leaving the fields as far as
	 * they got.
	 */
	public boolean ReadTextFile(String filename){
		
		InputStream fin = null;

  		try{
  			fin = new FileInputStream(filename);
  			m_textData = new byte[fin.available()];

  			fin.read(m_textData);
  			m_strText = new String(m_textData);

          int byte_h, byte_l;
  			m_strBin = "";
  			for(int i = 0; i < m_textData.length; i++){
  				// Masking splits the byte into nibbles and drops sign extension: 0x4A gives 4 and
  				// 10, appended as "4a"; the negative byte 0xCA gives 12 and 10, "ca".
  				byte_h = (m_textData[i] & 0xf0)>>4;
  				byte_l = m_textData[i] & 0x0f;
  				m_strBin += Integer.toHexString(byte_h);
  				m_strBin += Integer.toHexString(byte_l);
  			}
  			fin.close();
  		}
  		catch(FileNotFoundException e){
  			e.printStackTrace();
  			return false;
  		}
  		catch(Exception e){
  			e.printStackTrace();
  			return false;
  		}

		return true;
	}

  public boolean ReadInputStream(InputStream fin){

      try{
        m_textData = new byte[fin.available()];
        // The read limit covers all bytes read, so the reset at the end returns the caller's
        // stream to where it started; a stream without mark support throws at reset and the method
        // returns false.
        fin.mark(m_textData.length); //mark the current position, so the stream can be reset after reading

        fin.read(m_textData);
        m_strText = new String(m_textData);

          int byte_h, byte_l;
        m_strBin = "";
        for(int i = 0; i < m_textData.length; i++){
          byte_h = (m_textData[i] & 0xf0)>>4;
          byte_l = m_textData[i] & 0x0f;
          m_strBin += Integer.toHexString(byte_h);
          m_strBin += Integer.toHexString(byte_l);
        }

        fin.reset(); //reset the input stream to the marked position
      }
      catch(FileNotFoundException e){
        log.debug("Cannot find file");
        return false;
      }
      catch(Exception e){
        e.printStackTrace();
        return false;
      }
    
    return true;
      
  }

  public boolean ReadBinFile(String filename){
		
		InputStream fin = null;

  		try{
  			fin = new FileInputStream(filename);
  			m_binData = new byte[fin.available()];

  			fin.read(m_binData);
  			String temp = new String(m_binData);

  			m_strText = "";
  			// Each character pair becomes one char: getNumericValue reads 0-9 and A-F in either
  			// case as 0-15, so "4A" gives (4 << 4) + 10 = 74, 'J'. An odd length throws at
  			// charAt(i + 1) and the method returns false.
  			for(int i = 0; i < temp.length();){
				int i_h = Character.getNumericValue(temp.charAt(i));
  				int i_l = Character.getNumericValue(temp.charAt(i+1));
  				char c = (char)((i_h << 4) + i_l);
  				m_strText += c;
				i += 2;
  			}

  			fin.close();
  		}
  		catch(FileNotFoundException e){
  			log.debug("Cannot find config file, use default value to instead.");
  			return false;
  		}
  		catch(Exception e){
  			e.printStackTrace();
  			return false;
  		}
		
		return true;
	}

  public boolean ReadBinByte(byte[] binData){
      
      try{
        m_binData = binData;
        
  			String temp = new String(m_binData);

  			m_strText = "";
  			for(int i = 0; i < temp.length();){
				int i_h = Character.getNumericValue(temp.charAt(i));
  				int i_l = Character.getNumericValue(temp.charAt(i+1));
  				char c = (char)((i_h << 4) + i_l);
  				m_strText += c;
				i += 2;
  			}

      }
      catch (Exception e){
        e.printStackTrace();
        return false;
      }
    
      return true;
      
  }
  
	public boolean Write2TextFile(String filename){

		FileOutputStream fout = null;

		try{

			fout = new FileOutputStream(filename);
			fout.write(m_strText.getBytes());
			fout.close();
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean Write2BinaryFile(String filename){

		FileOutputStream fout = null;

		try{

			fout = new FileOutputStream(filename);
			// Hex digits are written uppercase; the decode methods accept either case.
			fout.write(m_strBin.toUpperCase().getBytes());
			fout.close();
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return true;
	}

	public String getTextString(){
		return m_strText;
	}

	public String getBinString(){
		return m_strBin;
	}

	public static void main(String[] argv){

		FileConverter converter = new FileConverter();
		
		// The defaults apply unless at least two arguments are given: the hex input, then the text
		// output.
		String filename_bin = "./config";
		String filename_txt = "./config.ini";
		
		if(argv.length >= 2){
			filename_bin = argv[0];
			filename_txt = argv[1];
		}
		
		converter.ReadBinFile(filename_bin);
		converter.Write2TextFile(filename_txt);
	}
}
