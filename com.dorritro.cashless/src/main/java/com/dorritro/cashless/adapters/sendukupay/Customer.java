/*
 * Represents a payment-service customer that is posted as a form body. It lazily loads its card,
 * bank accounts and addresses through the adapter returned by getMySendukuPayAdapter and keeps
 * each result in a field for reuse. setRedeemCurrencies must be called before getMyCard, while
 * setSendukupayCache and setTryValue enable a cached balance shortcut. A failed bank account or
 * address load leaves its field null, so the next call tries again. As a Mappable it only keeps
 * the Access passed to load.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Customer extends SendukuEntity implements Mappable {
	
	public int id;
	protected String name;
	protected String prefix = "";
	protected String phone = "";
	protected String email;
	protected String tag;


	public Object connections;

	/**
	 * Threshold for the cache shortcut in getMyCard, stored rounded to two decimals by
	 * setTryValue; while it is null the shortcut never applies.
	 */
	public @JsonIgnore Double tryValue;
	public int is_powerseller = 0;
	
	/**
	 * Only the value "PUT" is passed on in the post body; any other value is left out.
	 */
	public @JsonIgnore String _method;
	
	public @JsonIgnore CashlessCard myCard = null;
	private @JsonIgnore List<BankAccount> bankAccounts = null;
	private List<Address> addresses = null;
	
	private Set<String> redeemCurrencies;
	private SendukuPayCache cache;
	
	private Access myAccess;
	
	
	
	private final static Logger logger = LoggerFactory.getLogger(Customer.class);
	
	public Customer() {
		
	}
		
	
	public Customer(String name,String prefix, String phone, String email, String rfid) {
		this.name = name;
		this.prefix = prefix;
		this.phone = phone;
		this.email = email;
		this.tag = rfid;
	}
	
	public void print(PrintStream ps) {
		ps.println("************* CUSTOMER *******************");
		ps.println("uuid\t: " + uuid);
		ps.println("id\t: " + id);
		ps.println("name\t: " + name);
		ps.println("email\t: " + email);
		ps.println("phone\t: " + prefix + phone);
		ps.println("rfid\t: " + tag);
		ps.println("is_powerseller\t: " + is_powerseller);
		ps.println("******************************************");		
	}
	
	@Override
	public byte[] getPostBody() throws Exception {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("name", name);
		if ( phone != null && !("".equals(phone)) ) {
			args.put("phone", phone);
		}
		if ( email != null ) {
			args.put("email", email);
		}
		if ( prefix != null && !("".equals(prefix)) ) {
			args.put("prefix", prefix);
		}
		if ( tag != null && !("".equals(tag)) ) {
			args.put("tag", tag);
		}
		args.put("is_powerseller", is_powerseller);
		
		if ( "PUT".equals(_method) ) {
			args.put("_method", _method);
		}
		return formatPostBody(args);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrefix() {
		if ( prefix == null ) {
			return "";
		}
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getPhone() {
		if ( phone == null ) {
			return "";
		}
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public int getId() {
		return id;
	}
	public void setTag(String t) {
		tag = t;
	}
	public String getTag() {
		return tag;
	}
	
	/**
	 * Returns the part of the email before the first '@'. An email without '@' makes indexOf
	 * return -1 and substring throw, and a null email throws as well.
	 */
	public String getRFID() {
		String email = getEmail();
		String cardId = email.substring(0, email.indexOf("@"));
		return cardId;
	}
	
	public CashlessCard getMyCard() throws AccessException {
		return this.getMyCard(true);
	}
	/**
	 * When useCache is true and a cache is set, a cached balance at or above tryValue returns a
	 * fresh card with that balance as its override. That card is not stored in myCard, so the next
	 * call asks the cache again. Otherwise the wallets are loaded, the card is kept, and the cache
	 * is updated with the wallet sum. For example, a cached 20.00 with tryValue 15.00 takes the
	 * shortcut, while a cached 10.00 loads the wallets. Cache errors are logged and never stop the
	 * load.
	 */
	public CashlessCard getMyCard(boolean useCache) throws AccessException {
		assert(redeemCurrencies != null);
		if ( this.myCard == null ) {
			if ( cache != null && useCache) {
				
				try {
					double balance = cache.getBalance(this);
					if ( this.tryValue != null && balance >= this.tryValue) {
						CashlessCard cc = new CashlessCard(tag,redeemCurrencies);
						cc.setBalance(balance);
						return cc;
					}
				}  catch (Exception e) {
					logger.warn("Could not get balance from customer cache for {}", uuid, e);
				}
			}
			this.myCard = getMyCard(getMySendukuPayAdapter(), redeemCurrencies);
			try {
				if ( cache != null ) {
					cache.updateBalance(this, myCard.getBalanceFromSenduku());
				}
			}  catch (Exception e) {
				logger.error("Could not update balance for customer cache for {}", uuid, e);
			}
		}
		return myCard;
	}
	/**
	 * Does nothing once a card is held. Otherwise it fetches all wallets from the given adapter,
	 * lets CashlessCard rename duplicate tags, and wraps any failure as a ServerError
	 * AccessException.
	 */
	public CashlessCard getMyCard(SendukuPayInterface mpa, Set<String> redeemCurrencies) throws AccessException {
		assert(redeemCurrencies != null);
		if ( this.myCard == null ) {
			try {
				
				List<Wallet> all = mpa.getWallets(this);
				CashlessCard cc = new CashlessCard(tag, redeemCurrencies);
				cc.setWallets(all);
				this.myCard = cc;
			}
			catch (Exception e) {
				throw new AccessException(Access.Status.ServerError,e.getLocalizedMessage(),e);
			}
		}
		return myCard;
	}
	public void setMyCard(CashlessCard myCard) {
		this.myCard = myCard;
	}
	
	/**
	 * A failure becomes a ServerError AccessException carrying only the message; bankAccounts
	 * stays null, so a later call retries.
	 */
	public List<BankAccount> getBankAccounts() throws AccessException {
		if ( this.bankAccounts == null ) {
			try {
				this.bankAccounts = getMySendukuPayAdapter().getBankAccounts(this);
			}
			catch (Exception e) {
				throw new AccessException(Access.Status.ServerError,e.getLocalizedMessage());
			}			
		}
		return bankAccounts;
	}
	
	public List<Address> getAddresses() throws AccessException {
		if ( this.addresses == null ) {
			try {
				this.addresses = getMySendukuPayAdapter().findCustomerAddresses(this);
			}
			catch (Exception e) {
				throw new AccessException(Access.Status.ServerError,e.getLocalizedMessage());
			}			
		}
		return addresses;
	}
	
	public void setBankAccounts(List<BankAccount> bankAccount) {
		this.bankAccounts = bankAccount;
	}

	
	/**
	 * Set the redeem currencies needed to calculate the balance
	 */
	public void setRedeemCurrencies(Set<String> redeemCurrencies) {
		this.redeemCurrencies = redeemCurrencies;
	}
	
	/**
	 * Set the customer cache
	 */
	public void setSendukupayCache(SendukuPayCache r) {
		this.cache = r;
	}
	
	/**
	 * Set the try value for customer cache, rounded to two decimals
	 */
	public void setTryValue(Double d) {
		// The double constructor starts from the double's exact value before rounding HALF_UP to
		// two places, so 3.14159 becomes 3.14. A null argument throws on unboxing.
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(2, RoundingMode.HALF_UP);
		this.tryValue = bd.doubleValue();
	}


	public void load(Access access) throws MappableException, AccessException {
		this.myAccess = access;
	}


	@Override
	public void store() throws MappableException, AccessException {
		
	}


	@Override
	public void kill() {
		
	}
	
	/**
	 * Prints the RFID derived from a sample email address to exercise getRFID on its own.
	 */
	public static void main(String[] args) {
		String email = "AB5673232FGH@dorritro-wallet.com";
		Customer c = new Customer();
		c.email = email;
		System.err.println("rfid: " + c.getRFID());

	}
}
