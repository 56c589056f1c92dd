package za.co.tellalix.flash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public abstract class FileParser {
	
	private BufferedReader br;
	private int sectionPos;
	private int codePos;
	private List<CodeSection> codesections;

	
	/**
	 * The abstract parse methods run inside this constructor, before any subclass field
	 * initializers. They must fill the sections through getCodesections().
	 */
	public FileParser(File file) throws FileNotFoundException {
		if(file == null){
			throw new FileNotFoundException("File is null");
		}
		this.br = new BufferedReader(new FileReader(file));
		codesections = new ArrayList<CodeSection>(3);

		sectionPos = 0;
		codePos = 0;
		// This is a substring match, so a name such as "a.zip.txt" also goes to parseZipFile.
		if(file.getName().contains(".zip")) {
			parseZipFile(file);
		}
		else {
			parseFile(br);
		}
	}

	public abstract void parseFile(BufferedReader br);
	
	public abstract void parseZipFile(File file);
	
	
	/**
	 * Walks the sections in 64-byte blocks; the last block of a section is padded with 0xFF.
	 * Example: a 100-byte section at 0x1000 yields 0x1000 (64 data bytes) then 0x1040 (36 data
	 * bytes plus 28 of 0xFF). Returns null once every section is consumed.
	 */
	public CodeBlock getNextCodeBlock() {
		
		List<Byte> code;
		try{
			code = codesections.get(sectionPos);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		int addr = codesections.get(sectionPos).getAddress();
		CodeBlock cb = new CodeBlock(addr+codePos, 64);
		
		int i = 0;
		while((i < cb.size()) && (codePos < code.size())){
			cb.set(i, code.get(codePos));
			codePos++;
			i++;
		}
		if(codePos >= code.size()){
			sectionPos++;
			codePos = 0;
		}
		return cb;
	}
	
	public int getCodeSize(){
		int size = 0;
		for(CodeSection codeSection : codesections){
			size += codeSection.size();
		}
		return size;
	}
	
	
	public List<CodeSection> getCodesections() {
		return codesections;
	}

	public abstract int getTypeCode();
	
	public abstract String getVersion();
	
	public abstract int getFunctionCode();
	
	public abstract String getbootLoaderVersion();
	


}
