/*
 * Creates a fixed set of simulated customers and sellers for one tenant through the Senduku
 * adapter and hands out random ones. load must run first, because it stores the tenant and derives
 * tenantAsRfid, which setup needs. getCustomer and getSeller each call setup, which fills the name
 * tables and creates every customer and seller, each with an AUD wallet, through its own Senduku.
 * The results are kept in maps keyed by index, and one entry is then picked at random.
 */
package com.dorritro.cashless.simulation;

import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dorritro.cashless.adapters.Senduku;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Seller;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GenerateCustomer implements Mappable {
	String tenant;
	String tenantAsRfid;
	String resource = "senduku";
	
	/**
	 * These counts drive both the creation loops and the random pick, so each must match the
	 * number of names set in setup; with a larger count, get(i) returns null and the split fails.
	 */
	private int totalCustomers = 21;
	private int totalSellers = 10;

	private Map<Integer, String> customerNames = new HashMap<>();
	private Map<Integer, Customer> customers = new HashMap<>();
	
	private Map<Integer, String> sellerNames = new HashMap<>();
	private Map<Integer, Seller> sellers = new HashMap<>();

	private Random rand = new Random(System.currentTimeMillis()); 

	/**
	 * Synchronized, so concurrent callers run it one at a time on this object. Each call
	 * overwrites keys 0..20 and 0..9 and creates all customers and sellers again.
	 */
	public synchronized void setup() throws Exception {
		// Each entry is name|rfid, where the rfid is a six-character prefix plus tenantAsRfid:
		// ABC001B8F8 for tenant ZULU. If load has not run, tenantAsRfid is null and this line
		// throws.
		customerNames.put(0, "Lise Meitner|ABC001"+tenantAsRfid.toUpperCase());
		customerNames.put(1, "Marie Curie|ABC002"+tenantAsRfid.toUpperCase());
		customerNames.put(2, "Gertrude Elion|ABC003"+tenantAsRfid.toUpperCase());
		customerNames.put(3, "Democrites|ABC004"+tenantAsRfid.toUpperCase());
		customerNames.put(4, "Alan Turing|ABC005"+tenantAsRfid.toUpperCase());
		customerNames.put(5, "John von Neumann|ABC006"+tenantAsRfid.toUpperCase());
		customerNames.put(6, "Richard Feynman|ABC007"+tenantAsRfid.toUpperCase());
		customerNames.put(7, "Angie Stone|ABC008"+tenantAsRfid.toUpperCase());
		customerNames.put(8, "Marie Stewart|ABC009"+tenantAsRfid.toUpperCase());
		customerNames.put(9, "Ada Lovelace|ABC010"+tenantAsRfid.toUpperCase());
		customerNames.put(10, "Bertrand Rusell|ABC011"+tenantAsRfid.toUpperCase());
		customerNames.put(11, "Pythagoras|ABC012"+tenantAsRfid.toUpperCase());
		customerNames.put(12, "Euclides|ABC013"+tenantAsRfid.toUpperCase());
		customerNames.put(13, "Kurt Godel|ABC014"+tenantAsRfid.toUpperCase());
		customerNames.put(14, "Karl Popper|ABC015"+tenantAsRfid.toUpperCase());
		customerNames.put(15, "Wolfgang Pauli|ABC016"+tenantAsRfid.toUpperCase());
		customerNames.put(16, "Edsgar Dijkstra|ABC017"+tenantAsRfid.toUpperCase());
		customerNames.put(17, "Donald Knuth|ABC018"+tenantAsRfid.toUpperCase());
		customerNames.put(18, "Ken Thompson|ABC019"+tenantAsRfid.toUpperCase());
		customerNames.put(19, "Aristoteles|ABC020"+tenantAsRfid.toUpperCase());
		customerNames.put(20, "Werner Heisenberg|ABC021"+tenantAsRfid.toUpperCase());
		
		createCustomers();

		sellerNames.put(0, "Apple");
		sellerNames.put(1, "Acme Pay");
		sellerNames.put(2, "Globex");
		sellerNames.put(3, "HEMA");
		sellerNames.put(4, "Massive Wieners");
		sellerNames.put(5, "Juicy Drinks");
		sellerNames.put(6, "Pizza Hot");
		sellerNames.put(7, "Blue Wave");
		sellerNames.put(8, "Marbella");
		sellerNames.put(9, "Makis Souvlaki");
		
		createSellers();
	}
	
	/**
	 * Each entity gets a fresh Senduku, loaded with an Access that carries the tenant and a
	 * CompiledScriptMock.
	 */
	private Senduku createSenduku() throws Exception {
		Senduku senduku = new Senduku();
		
		Access myAccess = new Access();
		myAccess.setTenant(tenant);
		myAccess.setCompiledScript(new CompiledScriptMock());
		
		senduku.load(myAccess);
		senduku.setResource(resource);
		return senduku;
	}

	private void createCustomers() throws Exception {
		for (int i = 0; i < totalCustomers; i++) {
			Senduku senduku = createSenduku();

			String name = customerNames.get(i).split("\\|")[0];
			String rfid = customerNames.get(i).split("\\|")[1];
			String tag = name.replace(" ", "").toLowerCase()+"@"+tenant.toLowerCase()+".com";
			
			Customer c = new Customer(name, "", "", rfid+"@cashless-wallet.example", tag);
			
				senduku.setCreateCustomer(c);
				// The customer returned by Senduku replaces the local one and is what the map
				// keeps. The wallet request then reuses this same Senduku.
				c = senduku.getCustomer();
				customers.put(i, c);
				// Creates also an AUD wallet
				senduku.currency = "AUD";
				senduku.unique = true;
				senduku.tag = "AUD Wallet";
				senduku.setCreateWallet(true);
		}
	}
	

	private void createSellers() throws Exception {
		for (int i = 0; i < totalSellers; i++) {
			Senduku senduku = createSenduku();

			String name = sellerNames.get(i);
			String email = name.replace(" ", "").toLowerCase()+"@"+tenant.toLowerCase()+".com";
			
			Seller c = new Seller(name, "", "", email);
			
			senduku.setCreateSeller(c);
			c = senduku.getSeller();
			sellers.put(i, c);
			// Creates also an AUD wallet
			senduku.currency = "AUD";
			senduku.unique = true;
			senduku.tag = "AUD Wallet";
			// Copies sellerId into customerId before setCreateWallet, so the wallet request
			// carries the seller's id.
			senduku.customerId = senduku.sellerId;
			senduku.setCreateWallet(true);
		}
	}


	public Customer getCustomer() throws Exception {
		setup();
		// nextInt gives 0 to totalCustomers minus one, which are exactly the keys that
		// createCustomers filled.
		int index = rand.nextInt(totalCustomers);
		return customers.get(index);
	}


	public Seller getSeller() throws Exception {
		setup();
		int index = rand.nextInt(totalSellers);
		return sellers.get(index);
	}

	public void load(Access access) throws MappableException, AccessException {
		tenant = access.getTenant();
		
		// Maps letters G to Z onto A to F and digits, and leaves A to F and digits unchanged. No
		// output is in G to Z, so later replacements never alter earlier ones. ZULU becomes B8F8.
		tenantAsRfid = tenant.toUpperCase().replace('G', 'A').replace('H','B').replace('I','C').replace('J','D').replace('K','E').replace('L','F')
		.replace('M','0').replace('N','1').replace('O','2').replace('P','3').replace('Q','4').replace('R','5').replace('S','6')
		.replace('T','7').replace('U','8').replace('V','9').replace('W','E').replace('X','F').replace('Y', 'A').replace('Z','B');
	}
	
	public void store() throws MappableException, AccessException {}

	public void kill() {}

}
