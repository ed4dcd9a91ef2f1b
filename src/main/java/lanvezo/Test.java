/*
 * Prints each control frame in hex after every setter call, so each step's change shows directly;
 * both frames use device ID 3224036660.
 */
package lanvezo;

// Prezentacja tworzenia i inicjalizowania ramek sterujacych dla wodomierza i licznika energii elektrycznej
public class Test {
	static public void main(String args[]) {
		Frame f = Frame.createWaterCtrlFrame(); 
		// 3224036660 is 0xC02AE534, so this frame first prints 5 34 e5 2a c0 3.
		f.setCtrlIDD(3224036660L);
		System.out.println("Ramka dla licznika wody o nr: 3224036660, nic nie ustawione");
		byte b[] = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			// The 0xFF mask stops bytes such as 0xE5 printing as ffffffe5; toHexString adds no
			// padding, so zero prints as 0.
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();
		
		// Byte 5 becomes 0x13 here and returns to 3 after the next setter call.
		f.setCtrlWaterCut(true);
		System.out.println("Ramka dla licznika wody o nr: 3224036660, ustawione odcięcie");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();

		f.setCtrlWaterCut(false);
		System.out.println("Ramka dla licznika wody o nr: 3224036660, wyłączone odcięcie");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();
		
		
		f = Frame.createCtrlFrame();
		f.setCtrlIDD(3224036660L);
		// Byte 5 reads 13 for tariff 1, then 23 for tariff 2, because the old tariff bit is
		// cleared first; the frame prints 6 34 e5 2a c0 13 0.
		f.setCtrlTariff(1);
		System.out.println("Ramka dla licznika energii elektrycznej o nr: 3224036660, taryfa 1");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();
		
		f.setCtrlTariff(2);
		System.out.println("Ramka dla licznika energii elektrycznej o nr: 3224036660, taryfa 2");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();

		// Only byte 6 changes: it is 1 here and 0 after setCtrlCut(false).
		f.setCtrlCut(true);
		System.out.println("Ramka dla licznika energii elektrycznej o nr: 3224036660, taryfa 2, ustawione odcięcie");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();
		
		f.setCtrlCut(false);
		System.out.println("Ramka dla licznika energii elektrycznej o nr: 3224036660, taryfa 2, wyłączone odcięcie");
		b = f.getCtrlAsBytes();
		for (int i=0; i<b.length; i++) {
			System.out.print(Integer.toHexString(0xFF & b[i]));
			System.out.print(' ');
		}
		System.out.println();

	}
	
}
