/*
 * Reads firmware text in which an '@' line gives a hexadecimal start address, the lines after it
 * give space-separated hex bytes, and a 'q' line ends the data. Each run of bytes becomes a
 * CodeSection in the inherited section list. A firmware zip is read entry by entry through the
 * same line parser. One entry also supplies the type, version, function code and boot loader
 * version that extractInfo reads. Afterwards, sections whose addresses meet are merged. The
 * readFailed flag is shared between the line parser and its callers, which check it right after
 * each parse.
 */
package za.co.tellalix.bacs.net.mlm.flash;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharZipDirectory;
import za.co.tellalix.tools.Ref;

public class TiTextParser extends FileParser
{
    /**
     * These info fields are set only by extractInfo and keep their defaults until an info line has
     * been parsed.
     */
    private int typeCode;
    private String version;
    private String bootLoaderVersion;
    private int functionCode;
    /**
     * The line parser sets this on an IOException, and each zip entry resets it before parsing.
     */
    private boolean readFailed;
    private static LharLogger logger = new LharLogger(TiTextParser.class);
    
    public TiTextParser(File textTiFile) throws IOException, Exception
    {
        super(textTiFile);
    }

    /**
     * Acumulate a list of bytes from a string containing bytes formatted in hexadecimal representation
     * separated by spaces.
     * @param line text line containing the bytes for this section
     * @param bytes accumulates list of bytes for the entire section
     */
    private void addBytes(String line, List<Byte> bytes)
    {
        // Splitting on a single space means a leading space or two spaces in a row give an empty
        // token. Integer.parseInt then throws NumberFormatException, which escapes the line
        // parser.
        String hexValueArray[] = line.split(" ");
        
        // Each token is read as hex and narrowed to a byte, so "FF" is stored as -1.
        for (int j = 0; j < hexValueArray.length; j++)
            bytes.add((byte)Integer.parseInt(hexValueArray[j], 16));
    }
    
    @Override
    public void parseFile(BufferedReader fileReader) throws IOException
    {
        // In a plain file the third line is treated as the info line.
        parseFile(fileReader, 3);
        if (readFailed)
            throw new IOException("Not able to read the file");
    }
    
    private boolean parseFile(LharZipDirectory zipDir, String fileName)
    {
    	return parseFile(zipDir, fileName, -1);
    }
    
    private boolean parseFile(LharZipDirectory zipDir, String fileName, int infoLineNumber)
    {
    	boolean result = true;
    	
    	// Cleared first so that a failure in an earlier entry does not mark this one as failed.
    	readFailed = false;
    	InputStream ctxIn = zipDir.getFilesInputStream(fileName);
        // An entry the zip does not contain yields a null stream; it is skipped and still counts
        // as success.
        if (ctxIn != null)
        	parseFile(new BufferedReader(new InputStreamReader(ctxIn)), infoLineNumber);
        return result && !readFailed;
    }
    
    /**
     * Load the firmware file
     */
    @Override
    public boolean parseZipFile(File textTiFile, Ref<String> errors)
    {
    	boolean result = true;
    	
        LharZipDirectory zipDir;
		try
		{
			zipDir = new LharZipDirectory(textTiFile.getAbsolutePath(), false, errors);
			if (errors.get() != null)
			{
				return false;
			}
			
			// Each call is placed before '&& result' so that every entry is parsed even after one
			// fails; swapping the operands would short-circuit the later calls.
			result = parseFile(zipDir, "INTVEC.txt") && result;
			result = parseFile(zipDir, "CHECKSUM.txt") && result;
			// TCVER.txt is the one entry whose second line is passed to extractInfo.
			result = parseFile(zipDir, "TCVER.txt", 2) && result;
			result = parseFile(zipDir, "CODES.txt") && result;
			result = parseFile(zipDir, "CODE.txt") && result;
			result = parseFile(zipDir, "CONST.txt") && result;
			result = parseFile(zipDir, "ISR.txt") && result;
			zipDir.close();
			// A failed entry only sets the error text; sections that were read are still compacted
			// below.
			if (!result)
				errors.set("Not able to read " + textTiFile.getName());
			
			// Some sections will be different (with different addresses) but
			// in the sequence of the device memory. This code compacts them.
			compactSections();
		}
		catch (Exception e)
		{
			// Any exception, including a NumberFormatException from malformed hex or info text, is
			// reported through errors and the log, and the method returns false.
			errors.set(e.getMessage());
			logger.writeSevere(e);
			return false;
		}
    	
    	return result;
    }
    
    private void compactSections()
    {
        List<CodeSection> codesections = getCodesections();
        if (codesections.size() > 1)
        {
        	// Sorting uses CodeSection's natural ordering so that sections meant to touch end up
        	// next to each other.
        	Collections.sort(codesections);
        	int x = 0;
        	do
        	{
        		CodeSection cs1 = codesections.get(x);
        		CodeSection cs2 = codesections.get(x+1);
        		
        		// When one section ends exactly where the next starts, the next section's bytes
        		// are appended and that section is removed. x stays put so the grown section can
        		// absorb further neighbours. For example, a section at 0x1000 ending at 0x1010 and
        		// one at 0x1010 become one section at 0x1000.
        		if (cs1.getEndAddress() == cs2.getAddress())
        		{
        			cs1.getCode().addAll(cs2.getCode());
        			codesections.remove(cs2);
        		}
        		else
        		{
        			x++;
        		}
        	} while(x+1 < codesections.size());
        }
    }

    public void parseFile(BufferedReader fileReader, int infoLineNumber)
    {
        int currentSectionStartAddress = 0;
        List<Byte> bytes = new ArrayList<Byte>();
        
        // Lines are counted from 1, so an infoLineNumber of -1 never matches and no info is
        // extracted.
        int lineNumber = 0;
        
        try
        {
            String line = fileReader.readLine();
            lineNumber++;
            while (line != null)
            {
                // The info line is not skipped afterwards; it also goes through the address and
                // data handling below.
                if (lineNumber == infoLineNumber)
                    extractInfo(line);
                    
                if (line.startsWith("@") || line.startsWith("q"))
                {
                    // Bytes gathered so far are flushed as one section under the last '@' address;
                    // bytes that come before any '@' get address 0.
                    if (bytes.size() > 0)
                    {
                    	CodeSection cs = new CodeSection(currentSectionStartAddress, bytes);
                        getCodesections().add(cs);
                        bytes.clear();
                    }
                    if (line.startsWith("q"))
                    	// There will never be more lines after a 'q' 
                    	return;
                        
                    // The rest of the line after '@' is the new start address in hex, so '@8000'
                    // gives 0x8000 (32768).
                    currentSectionStartAddress = Integer.parseInt(line.substring(1), 16);
                } 
                else
                    addBytes(line, bytes);
                
                line = fileReader.readLine();
                    lineNumber++;
            }
        }
        catch (IOException e)
        {
            // Only read errors are caught here; parse errors from addBytes, extractInfo or the
            // address propagate to the caller.
            readFailed = true;
            e.printStackTrace();
        }
    }

    private void extractInfo(String versionInfoLine)
    {
        
        // Fixed columns are expected. For example, "0A 01 02 03 01 05" gives typeCode 10, version
        // "01.02", functionCode 3 and boot loader "01.05". The version parts are kept as text and
        // not converted from hex.
        typeCode = Integer.parseInt(versionInfoLine.substring(0, 2), 16); 
        version = versionInfoLine.substring(3, 5) + "." + versionInfoLine.substring(6, 8);
        functionCode = Integer.parseInt(versionInfoLine.substring(9, 11), 16);
        // A function code of 0 means no boot loader version is read, and the code is then replaced
        // with 2.
        if (functionCode == 0)
        {
            bootLoaderVersion = "NA";
            functionCode = 2;
        }
        else
            bootLoaderVersion = versionInfoLine.substring(12, 14) + "." + versionInfoLine.substring(15, 17);
    }
    
    @Override
    public int getTypeCode()
    {
        return typeCode;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public int getFunctionCode()
    {
        return functionCode;
    }

    @Override
    public String getbootLoaderVersion()
    {
        return bootLoaderVersion;
    }
    
    @Override
    public Integer getbootLoaderVersionAsInt()
    {
    	Integer result = 0;
    	// Takes the part before the first dot as a decimal number, so "01.05" gives 1 and "NA",
    	// which has no dot, gives 0.
    	int position = bootLoaderVersion.indexOf(".");
    	
    	if (position != -1)
    		result = Integer.parseInt(bootLoaderVersion.subSequence(0, position).toString());
    	
    	return result;
    }
}
