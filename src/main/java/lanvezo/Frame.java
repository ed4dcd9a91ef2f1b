/*
 * Holds one meter radio frame as an int array of byte values, where slot 0 gives the count of
 * bytes that follow. Control frames come from the static factories and the setters, and leave
 * through getCtrlAsBytes. Received frames are decoded through the Pair tables, which list field
 * widths in bits in wire order. The get methods sum widths up to the named field, and getWord
 * reads that many bits, taking lower bits from earlier bytes. main decodes a file of frames with
 * the frameWoda layout.
 */
package lanvezo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Frame {

	static int tabdesc[] =
    { 0x1f, 0xff, 0xff, 0xff, 0xff,
      0xb0, 0x01, 0x20, 0xe2, 0xa1, 0x70, 0xf0, 0x5b, 0x7c, 0x17, 0xff, 0xc5, 0xa7, 0x70, 0x04,
      0xa8, 0x00, 0xc0, 0x48, 0x08, 0x42, 0x00, 0x80, 0x02, 0x40, 0x40, 0x00
    };
	
	protected int frame[];
	
	
	/**
	 * Keeps the caller's array itself, not a copy, so later writes through either reference are
	 * shared.
	 */
	public Frame(int [] frame) {
		this.frame = frame;
	}
	
	/**
	 * Length 5, then ID bytes 1 to 4 left zero for setCtrlIDD, then byte 5 starting at 3, whose
	 * bit 0x10 setCtrlWaterCut toggles.
	 */
	public static Frame createWaterCtrlFrame() {
		int [] f = new int[6];
		f[0] = 5; // 6 bytes
		f[5] = 3;
		return new Frame(f);
	}
	
	/**
	 * Stores the ID low byte first in bytes 1 to 4 and drops bits above 32; 3224036660 is
	 * 0xC02AE534, so the bytes are 0x34, 0xE5, 0x2A, 0xC0.
	 */
	public void setCtrlIDD(long idd) {
		frame[1] = (int)(idd & 0xFF);
		frame[2] = (int)((idd >>> 8) & 0xFF);
		frame[3] = (int)((idd >>> 16) & 0xFF);
		frame[4] = (int)((idd >>> 24) & 0xFF);
	}
	
	/**
	 * The mask 0xFFEF clears only bit 0x10 and keeps the rest, so byte 5 goes from 0x03 to 0x13
	 * and back.
	 */
	public void setCtrlWaterCut(boolean enable) {
		if (enable)
			frame[5] = frame[5] | 0x10;
		else
			frame[5] = frame[5] & 0xFFEF;
	}

	public static Frame createCtrlFrame() {
		int [] f = new int[7];
		f[0] = 6; // 7 bytes
		f[5] = 3;
		return new Frame(f);
	}
	
	/**
	 * Byte 6 exists only in the seven-byte frame from createCtrlFrame; on the water frame this
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setCtrlCut(boolean enable) {
		if (enable)
			frame[6] = 0x01;
		else
			frame[6] = 0x00;
	}
	
	/**
	 * Clears the high nibble of byte 5 but keeps the low one, then sets bit n + 3, so only one
	 * tariff bit stays set: tariff 1 gives 0x13, and a later tariff 2 gives 0x23. Only tariffs 1
	 * to 4 land in the high nibble; from 5 up the bit lies above 0xFF, and getCtrlAsBytes drops
	 * it.
	 */
	public void setCtrlTariff(int tariff) {
		int t = 1 << (tariff + 3);
		frame[5] = (frame[5] & 0x0F) | t;
	}
	
	/**
	 * The cast keeps the low 8 bits, so values from 128 up become negative bytes; mask them with
	 * 0xFF when printing.
	 */
	public byte[] getCtrlAsBytes() {
		byte b[] = new byte[frame.length];
		for (int i=0; i<frame.length; i++)
			b[i] = (byte)frame[i];
		return b;
	}
	
	
	/**
	 * Size is the first byte read unsigned plus one, so extra input is ignored and shorter input
	 * throws. Masking with 0xFF stores 0xE5 as 229, not -27.
	 */
	public Frame(byte[] frame) {
		this.frame = new int[(frame[0] & 0xFF)+1];
		for (int i=0; i<this.frame.length; i++)
			this.frame[i] = frame[i] & 0xFF;
	}
		
	/**
	 * Ignores the length byte; start + size must stay inside the array.
	 */
	public Frame(byte[] frame, int start, int size) {
		this.frame = new int[size];
		for (int i=0; i<size; i++)
			this.frame[i] = frame[i+start] & 0xFF;
	}
		
	/**
	 * One field of a layout: its width in bits and its name. bitPos is set only for frame0
	 * entries, and the get methods recompute offsets by summing widths.
	 */
	protected static class Pair {
		public int bitsNo;
		public String elementName;
		public int bitPos;
		
		public Pair(int bitsNo, String elementName) {
			this.bitsNo = bitsNo;
			this.elementName = elementName;
		}
	}
	
	// Dane odpowiadające ramce Tx0
	public static Pair [] frame0 = {
		new Pair(8,"NDB"),			
		new Pair (32, "IDD"),		
		new Pair (4, "FRT"),
		new Pair (16, "DT"),
		new Pair (8, "FRQ"),
		new Pair (8, "PB"),
		new Pair (8, "PWR"),
		new Pair (8, "NP"),
		new Pair (14, "DP"),
		new Pair (16, "SYS"),
		new Pair (16,"IDM"),
		new Pair (16,"IDP"),
		new Pair (16,"LCN"),
		new Pair (8, "FV"),
		new Pair (8, "HV")
		};

	// Dane odpowiadające ramce wyłewania:
	public static Pair [] frame3 = {
		new Pair(8,"NDB"),			
		new Pair (32, "IDD"),		
		new Pair (4, "FRT"),
		new Pair (32, "STAN_LICZ_MECH"),
		new Pair (32, "STAN_LICZ_DOD"),
		new Pair (32, "STAN_LICZ_UJ"),
		new Pair (32,"CZAS"),
		new Pair (8, "NAPIECIE_ZAS_BAT"),
		new Pair (11, "TEMPERATURA"),
		new Pair (1, "ALARM1")
		};
	
	public static Pair [] frameWoda = {
		new Pair(8,"NDB"),			
		new Pair (32, "IDD"),		
		new Pair (4, "FRT"),
		new Pair (32, "STAN_LICZ_MECH"),
		new Pair (32, "STAN_LICZ_DOD"),
		new Pair (32, "STAN_LICZ_UJ"),
		new Pair (32,"CZAS"),
		new Pair (11, "TEMPERATURA"),
		new Pair (8, "NAPIECIE_ZAS_BAT"),
		new Pair (1, "ALARM1"),
		new Pair (1, "ALARM2"),
		new Pair (1, "ALARM3"),
		new Pair (8, "SYSBB0"),
		new Pair (8, "RSSI")
		};
		

	public static Pair[] frameOthers = {	
		new Pair(8,"NDB"),			
		new Pair (32, "IDD"),		
		new Pair (4, "FRT"),
		new Pair (32, "TARYFA1"),
		new Pair (32, "TARYFA2"),
		new Pair (32, "TARYFA3"),
		new Pair (32, "TARYFA4"),
		new Pair (4, "AKTUALNA_TARYFA"),
		new Pair (32,"CZAS"),
		new Pair (11, "TEMPERATURA"),
		new Pair (8, "NAPIECIE_ZAS_BAT"),
		new Pair (1, "ALARM1"),
		new Pair (8, "SYSBB0"),
		new Pair (8, "RSSI")
		};

	public static Pair[] frameINFB = {
		new Pair(3,"ENCF"),
		new Pair(1,"ACKF"),
		new Pair(1,"CRCF"),
		new Pair(1,"PRDF"),
		new Pair(1,"RTCF"),
		new Pair(1,"ATCF"),
		new Pair(1,"CHHF"),
		new Pair(1,"PRGF"),
		new Pair(1,"LNKF"),
		new Pair(1,"VRF"),
		new Pair(1,"MSF"),
		new Pair(1,"TALF"),
		new Pair(1,"PFF"),
		new Pair(1,"PWRF"),
		new Pair(1,"TRF"),
		new Pair(1,"RRF"),
		new Pair(1,"TIRF"),
		new Pair(1,"RIRF"),
		new Pair(1,"NPMF"),
		new Pair(1,"noused"),
		new Pair(1,"noused"),
		new Pair(1,"TMF"),
		new Pair(1,"ID5F"),
		new Pair(1,"IDRF"),
		new Pair(1,"PKTF"),
		new Pair(1,"SPRDF"),
		new Pair(1,"FNCF"),
		new Pair(1,"FHVF"),
		new Pair(1,"VIDPIDF"),
		new Pair(1,"AIBF")
		};
	
	public static Pair[] frameTempLogger = {	
		 new Pair(16,"APPID"),
		 new Pair(16,"FILLER1"),
		 new Pair(8,"LEN"), 	           // Długość ramki
		 new Pair(32,"IDD"),
		 new Pair(32,"INFB"),
		 new Pair(128,"DATA"),             // Payload
		 new Pair(8,"RSSI"),
		 new Pair(8,"LQI")
		};
	
	public static Pair[] frameTempLoggerData = {	
		 new Pair(32,"TIME"),             // Czas
		 new Pair(12,"TEMPERATURE1"),	  // Temperatura 1
		 new Pair(12,"TEMPERATURE2"),	  // Temperatura 2
		 new Pair(12,"TEMPERATURE3"),	  // Temperatura 3
		 new Pair(12,"TEMPERATURE4"),	  // Temperatura 4
		 new Pair(12,"TEMPERATURE5"),	  // Temperatura 5
		 new Pair(12,"TEMPERATURE6"),	  // Temperatura 6
		 new Pair(8,"BATTERY_VOLTAGE"),   // Napięcie baterii
		 new Pair(16,"DATA_CRC")          // CRC		 
		};
	
	public static Pair[] headerFrameLogger = {	
		new Pair(16,"APPID"),
		new Pair(16,"FILLER1"),
		new Pair(8,"LEN"), 	           // Długość ramki
		new Pair(32,"IDD"),
		new Pair(32,"INFB"),
		};
	

	static {
		// Running sum of earlier widths: NDB 0, IDD 8, FRT 40, DT 44, and so on.
		frame0[0].bitPos = 0;
		for (int i=1; i<frame0.length; i++)
			frame0[i].bitPos = frame0[i-1].bitPos + frame0[i-1].bitsNo;
	}
	
	
	/**
	 * Adds the widths of earlier fields, then the matched field's own width, so FRT in frameWoda
	 * gives 40 + 4 = 44. An unknown name throws a RuntimeException.
	 */
	public int getPositionOfNextElement(Pair [] frame, String elementName) {
		int bitPos = 0;
		int bits=0;
		boolean elementFound = false;
		
		for (int i=0; i<frame.length; i++) {
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals(elementName))
			{
				elementFound = true;
				break;
			}
			bitPos += bits;
		}
		if (!elementFound)
			throw new RuntimeException("Element: " + elementName + " not found in frame definition");
				
		return bitPos + bits;
	}
	
	public int getPositionOfElement(Pair [] frame, String elementName) {
		int bitPos = 0;
		int bits=0;
		boolean elementFound = false;
		
		for (int i=0; i<frame.length; i++) {
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals(elementName))
			{
				elementFound = true;
				break;
			}
			bitPos += bits;
		}
		if (!elementFound)
			throw new RuntimeException("Element: " + elementName + " not found in frame definition");
				
		return bitPos;
	}
	
	/**
	 * The offset is the plain sum of widths before the field. That holds for tables without
	 * repeats and for frame0 fields before DP; later frame0 fields need getFooterElement. 32-bit
	 * results can be negative, hence the 0xFFFFFFFFL masks in main.
	 */
	public int getHeaderElement(Pair [] frame, String elementName) {
		int bitPos = 0;
		int bits=0;
		boolean elementFound = false;
		
		for (int i=0; i<frame.length; i++) {
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals(elementName))
			{
				elementFound = true;
				break;
			}
			bitPos += bits;
		}
		if (!elementFound)
			throw new RuntimeException("Element: " + elementName + " not found in frame definition");
				
		return getWord(bitPos, bits);
	}
	
	
	/**
	 * DP is a slot repeated per parameter, and parameterNo counts from 1. In frame0 the fields
	 * before DP take 92 bits, so parameter 1 is the 14 bits at 92 and parameter 2 those at 106.
	 */
	public int getParameterElement(Pair [] frame, int parameterNo) {
		int bitPos = 0;
		int bits=0;
		
		for (int i=0; i<frame.length; i++) {
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals("DP"))
			{
				break;
			}
			bitPos += bits;
		}
			
		return getWord(bitPos + bits * (parameterNo-1), bits);
	}
	
	/**
	 * Steps over all NP slots, with NP read from this frame, then to slot sysElemNo counted from
	 * 0, both in DP widths: with NP 2 in frame0, element 0 starts at 92 + 28 = 120.
	 */
	public int getSystemElement(Pair [] frame, int sysElemNo) {
		int bitPos = 0;
		int bits=0;
		int i;
		
		for (i=0; i<frame.length; i++) {
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals("DP"))
			{
				break;
			}
			bitPos += bits;
		}
		int paramNo = getHeaderElement(frame,"NP");
			
		return getWord(bitPos + bits * paramNo + frame[i].bitsNo * sysElemNo, frame[i].bitsNo);
	}

	/**
	 * Sums every width except DP's up to the target, then adds DP width times NP, since DP fills
	 * NP slots: SYS in frame0 with NP 2 starts at 92 + 14 * 2 = 120. An unknown name throws
	 * nothing here.
	 */
	public int getFooterElement(Pair [] frame, String elementName) {
		int bitPos = 0;
		int bits=0;
		int paramLen=0;
		
		for (int i=0; i<frame.length; i++) {
			if (frame[i].elementName.equals("DP"))
			{
				paramLen = frame[i].bitsNo;
				continue;
			}
			bits = frame[i].bitsNo;
			if (frame[i].elementName.equals(elementName))
			{
				break;
			}
			bitPos += bits;
		}
		int paramNo = getHeaderElement(frame,"NP");
				
		return getWord(bitPos + paramLen * paramNo, bits);
	}
	
	
	// Odczyt pola o długości bits od bitu bitPos; młodsze bity pochodzą z wcześniejszych bajtów
	public int getWord(int bitPos, int bits) {
		// bits must be 1 to 32, and every byte touched must exist. Example: TEMPERATURA in
		// frameWoda starts at bit 172 with 11 bits, so i is 4 and byteNo is 21, and the first step
		// takes the top 4 bits of byte 21.
		int i = bitPos % 8;
		int byteNo = bitPos/8;
		int mask = (0xffffffff >>> (32-bits));
		int res=(frame[byteNo] >>> i)  & mask;
		
		int shiftR = 8-i;
		int wordLen = 8-i;
		byteNo++;

		while (wordLen < bits) {
			// Keeps only the bits still missing: in the example mask is 0x7FF >>> 4 = 0x7F, so 7
			// bits of byte 22 go above the first 4, and wordLen 12 ends the loop.
			mask = (0xffffffff >>> (32-bits)) >>> wordLen;
			res |= ((frame[byteNo] & mask) << shiftR);
			shiftR += 8; 
			wordLen += 8; 
			byteNo++;
		}
				
		return res;
	}

	
	
	/**
	 * Reads the fixed file as frames, each a length byte n followed by n bytes, and prints the
	 * frameWoda fields of each whatever its FRT.
	 */
	public static void main(String args[]) throws IOException {
		
		Frame frame = null;
		BufferedInputStream fin=null;

        try {
            fin = new BufferedInputStream(new FileInputStream("c:\\out_1329238148702.dat"));                
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } 

		int i;
		int u;
		int ramka [] = new int[64];
		do {
		    i = fin.read();
		 
		    // At end of file, continue jumps to the while test, which ends the loop.
		    if (i == -1) 
		    	continue;
		    
		    ramka[0] = i;
			// ramka holds 64 slots, so n may be at most 63; a read past end of file gives -1,
			// which is stored as 0xFF.
			for (u=1; u<=i; u++)
				ramka[u]= 0xFF & fin.read();
			frame=new Frame(ramka);

			// DRUKOWANIE ZAWARTOŚCI DLA RAMKI 3 - WODA STAN_LICZ: 
			
			 System.out.print("NDB:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"NDB") & 0xFFFFFFFFL);
			 System.out.print("IDD:\t");
			 System.out.println(frame.getHeaderElement(frameWoda, "IDD") & 0xFFFFFFFFL);
			 System.out.print("FRT:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"FRT"));
			 System.out.print("STAN_LICZ_MECH:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"STAN_LICZ_MECH"));
			 System.out.print("STAN_LICZ_DOD:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"STAN_LICZ_DOD"));
			 System.out.print("STAN_LICZ_UJ:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"STAN_LICZ_UJ"));
			 System.out.print("CZAS:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"CZAS") & 0xFFFFFFFFL);
			 System.out.print("NAPIECIE_ZAS_BAT:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"NAPIECIE_ZAS_BAT"));
			 System.out.print("TEMPERATURA:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"TEMPERATURA"));
			 System.out.print("Sabotaz:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"ALARM1"));
			 System.out.print("wyciek:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"ALARM2"));
			 System.out.print("cofanie:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"ALARM3"));
			 System.out.print("SYSBB0:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"SYSBB0"));
			 System.out.print("RSSI:\t");
			 System.out.println(frame.getHeaderElement(frameWoda,"RSSI"));
			
		} while(i != -1);
		
		fin.close();
	}

}
