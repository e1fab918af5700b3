/*
 * Manual run that sets up a ClipSigner from a configured property path, calls Sign on a fixed
 * source PDF to write a target file, passing the current date as formatted text, and prints
 * success or the error message.
 */
package com.welnonor.test;

import com.welnonor.pdf.tsp.ClipSigner;
import com.welnonor.pdf.tsp.ClipSignerParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class tsatest {

	public static void main(String args[]){
		try{
	        ClipSigner clipSigner = new ClipSigner();
	        ClipSignerParams clipSignerParams=new ClipSignerParams();
	        
	        clipSignerParams.setPropertyPath("Z:/all/RnD/product/tsa/cliptsa");
	        
	        clipSigner.init(clipSignerParams);
			//source
			String sSrcFile="Z:/all/RnD/product/tsa/cliptsa/data/target.pdf";
	        
			//target
			String sTgtFile="Z:/all/RnD/product/tsa/cliptsa/data/targetTsaSigned.pdf";
	        
	        // The pattern embeds line breaks and spaces so date, time and zone print on separate
	        // indented lines.
	        SimpleDateFormat sd = new SimpleDateFormat("\n\n        yyyy/MM/dd\n             HH:mm\n              z");
			String text = sd.format(new Date());

	        
	        clipSigner.setSigDateString(text);
	        clipSigner.setSigDateFontSize(7.0F);
			clipSigner.setSigImagePos("L", "T", 10, 20);

	        clipSigner.Sign(sSrcFile, sTgtFile, true, false, null);
			String hashstring = clipSigner.getHashString();
			
	        System.out.println("success!");

		}catch (Exception e) {
			// Any failure from init, Sign or formatting prints only its message, and main still
			// returns normally.
			System.out.println("에러 메시지 : "+e.getMessage());
		}
	}
}
