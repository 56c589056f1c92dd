package za.co.tellalix.bacs.net.mlm.flash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.tools.Ref;

public abstract class FileParser 
{
	
	/**
	 * List of code sections.
	 */
	private List<CodeSection> codesections;
	
	//Index of the code section that is currently being read
	private int sectionPos;
	
	//Index of the position of the current code block of the current codesection
	private int codePos;
	
	/**
	 * A name containing ".zip" anywhere is treated as a zip. A failed zip parse throws with the
	 * parser's error text. Other IOExceptions are printed and passed on to the caller.
	 */
	public FileParser(File f) throws FileNotFoundException, Exception
	{
		if(f == null)
		{
			throw new FileNotFoundException("File is null");
		}
		
		codesections = new ArrayList<CodeSection>(3);
		sectionPos = 0;
		codePos = 0;
		
		try 
		{
		    if(f.getName().contains(".zip")) {
		        Ref<String> error = new Ref<String>(null);
		        
		        if(!parseZipFile(f, error)){
		        	throw new Exception(error.get());
		        }
            } else {
                BufferedReader in = new BufferedReader(new FileReader(f));
                parseFile(in);
                in.close();
            }
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		}
		
	}
	
	protected abstract void parseFile(BufferedReader is) throws IOException;
	protected abstract boolean parseZipFile(File zipFileName, Ref<String> error) throws IOException;
	
	/**
	 * Walks the sections in list order and returns 64-byte blocks, or null once all are consumed.
	 * Blocks never span two sections. For example, a section at 0x2000 with 100 bytes gives a full
	 * block at 0x2000 and one at 0x2040 holding 36 bytes followed by 28 bytes of 0xFF.
	 */
	public CodeBlock getNextCodeBlock()
	{
		List<Byte> code;	
		int addr;
		
		try
		{
			//Get the current code section
			code = codesections.get(sectionPos).getCode();	
		
		}
		catch(IndexOutOfBoundsException e)
		{
			return null;
		}
		
		addr = codesections.get(sectionPos).getAddress();
		
		CodeBlock cb  = new CodeBlock(addr + codePos, 64);
		for(int i = 0; i < cb.size() && codePos < code.size(); i++)
		{
			cb.set(i, code.get(codePos));
			codePos++;
		}
		
		// An empty section also satisfies this check, so it yields one all-0xFF block at its
		// address before moving on.
		if(codePos >= code.size())
		{
			sectionPos++;
			codePos = 0;
		}
		return cb;
	}
	
	public int getCodeSize()
	{
		int codeSize = 0;
		for(CodeSection cSec : codesections)
		{
			codeSize += cSec.getSize();
		}
		
		return codeSize;
	}

	public List<CodeSection> getCodesections() {
		return codesections;
	}
	
	public abstract int getTypeCode();
	public abstract String getVersion();
	public abstract int getFunctionCode();
	public abstract String getbootLoaderVersion();
	public abstract Integer getbootLoaderVersionAsInt();
	
	public boolean isLargeFlashDevice()
	{
		return getbootLoaderVersionAsInt() >= 0x04;
	}
	
	/**
	 * Check if the code size exceeds the amount of flash available
	 */
	public boolean isCodeExceedingMaxJSize() {
		// The check is strictly greater, so code exactly at the limit passes.
		int maxSize = 24666;
		return getCodeSize() > maxSize;
	}
	
	
		 
}
