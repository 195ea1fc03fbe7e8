package stubs.host;

import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.transaction.SendukuRetryStore;
import com.dorritro.cashless.adapters.sendukupay.transaction.WalletTransfer;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.mongodb.client.MongoCollection;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.bson.Document;
import org.junit.Assert;
import org.junit.Test;

/**
 * A transfer step stored in SendukuRetryStore is retried by the running SendukuRetryThread.
 */
public class ComponentRetryTest {

    private static String customer(String name, double value) throws Exception {
        String id = HostFixture.adapter("Senduku", "customerId", "{\"resource\":\"senduku\",\"name\":\"" + name + "\",\"email\":\""
                + name + "-" + UUID.randomUUID() + "@example.org\",\"createCustomer\":true}").body().get("customerId").asText();
        HostFixture.adapter("Senduku", "orderId", "{\"resource\":\"senduku\",\"customerId\":\"" + id + "\",\"currency\":\"AUD\",\"value\":"
                + value + ",\"fillWallet\":true}");
        return id;
    }

    /** Stores the step as due (last tried six minutes ago) and waits until the thread has handled it. */
    private static Document retried(WalletTransfer transfer, String action) throws Exception {
        SendukuRetryStore.getInstance().store(transfer, "demo", action);
        MongoCollection<Document> retries = MongoManager.getInstance().getMongoClient("core").getMongoDatabase()
                .getCollection(SendukuRetryStore.RETRY_COLLECTION);
        Document query = new Document(SendukuRetryStore.KEY_ORDERID, transfer.getOrder().getId());
        Date due = Date.from(Instant.now().minusSeconds(360));
        retries.updateMany(query, new Document("$set", new Document(SendukuRetryStore.KEY_LASTUPDATED, due)));
        Document entry = retries.find(query).first();
        for (int i = 0; i < 100 && entry != null && !entry.getDate(SendukuRetryStore.KEY_LASTUPDATED).after(due); i++) {
            Thread.sleep(100);
            entry = retries.find(query).first();
        }
        return entry;
    }

    @Test
    public void storedStepsAreRetriedAndRemovedOnceTheySucceed() throws Exception {
        Access access = new Access();
        access.setTenant("demo");
        TinyLedgerConnector ledger = new TinyLedgerConnector(access, "senduku");
        Customer from = ledger.getCustomer(customer("Payer", 20));
        Customer to = ledger.getCustomer(customer("Payee", 1));
        Wallet fromWallet = ledger.getWallets(from).get(0);
        Wallet toWallet = ledger.getWallets(to).get(0);
        Order order = ledger.createOrderAndPayin(from.getId(), to.getId(), fromWallet.getId(), 5, "Retried", "AUD");
        WalletTransfer transfer = new WalletTransfer(UUID.randomUUID().toString(), fromWallet, from, toWallet, to, 5, "Retried", "senduku");
        transfer.setOrder(order);

        Assert.assertNull(retried(transfer, SendukuRetryStore.PROCESS_PAYOUT_ACTION));
        Assert.assertEquals(6.0, ledger.getWallets(to).get(0).getBalance(), 0.0001);
        Assert.assertEquals(15.0, ledger.getWallets(from).get(0).getBalance(), 0.0001);

        Order refunded = ledger.createOrderAndPayin(from.getId(), to.getId(), fromWallet.getId(), 5, "Refunded", "AUD");
        WalletTransfer refund = new WalletTransfer(UUID.randomUUID().toString(), fromWallet, from, toWallet, to, 5, "Refunded", "senduku");
        refund.setOrder(refunded);
        Assert.assertEquals(10.0, ledger.getWallets(from).get(0).getBalance(), 0.0001);
        Assert.assertNull(retried(refund, SendukuRetryStore.REFUND_PAYIN_ACTION));
        Assert.assertEquals(15.0, ledger.getWallets(from).get(0).getBalance(), 0.0001);

        // A step whose resource is gone fails: it stays, marked as tried, and pays nothing.
        Order failing = ledger.createOrderAndPayin(from.getId(), to.getId(), fromWallet.getId(), 5, "Failing", "AUD");
        WalletTransfer gone = new WalletTransfer(UUID.randomUUID().toString(), fromWallet, from, toWallet, to, 5, "Failing", "gone");
        gone.setOrder(failing);
        Assert.assertNotNull(retried(gone, SendukuRetryStore.PROCESS_PAYOUT_ACTION));
        Assert.assertEquals(6.0, ledger.getWallets(to).get(0).getBalance(), 0.0001);
        SendukuRetryStore.getInstance().remove(gone, "demo", SendukuRetryStore.PROCESS_PAYOUT_ACTION);
    }

    @Test
    public void storedTransfersReadBackAsStoredPastAnUnreadableOne() throws Exception {
        String action = "READ_BACK";
        MongoCollection<Document> retries = MongoManager.getInstance().getMongoClient("core").getMongoDatabase()
                .getCollection(SendukuRetryStore.RETRY_COLLECTION);
        retries.insertOne(new Document(SendukuRetryStore.KEY_ACTION, action).append(SendukuRetryStore.KEY_TENANT, "demo")
                .append(SendukuRetryStore.KEY_LASTUPDATED, Date.from(Instant.now().minusSeconds(420)))
                .append(SendukuRetryStore.KEY_WALLET_TRANSFER, new Document("value", "not a number")));
        Wallet from = new Wallet();
        from.setBalance(20);
        WalletTransfer transfer = new WalletTransfer(UUID.randomUUID().toString(), from, null, new Wallet(), null, 5, "Read", "senduku");
        transfer.setOrder(new Order());
        SendukuRetryStore.getInstance().store(transfer, "demo", action);
        retries.updateOne(new Document(SendukuRetryStore.KEY_ACTION, action).append(SendukuRetryStore.KEY_ORDERID, 0),
                new Document("$set", new Document(SendukuRetryStore.KEY_LASTUPDATED, Date.from(Instant.now().minusSeconds(360)))));

        Assert.assertNull(SendukuRetryStore.getInstance().retrieve("demo", action));
        WalletTransfer read = SendukuRetryStore.getInstance().retrieve("demo", action);
        retries.deleteMany(new Document(SendukuRetryStore.KEY_ACTION, action));
        Assert.assertEquals(15.0, read.getFromWallet().getBalance(), 0.0001);
        Assert.assertEquals(5.0, read.getToWallet().getBalance(), 0.0001);
    }
}
