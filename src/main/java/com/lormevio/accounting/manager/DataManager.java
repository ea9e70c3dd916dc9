/*
 * Gives screens one process-wide entry point to their data services, grouped by business area. The
 * charge and account services are built once in the constructor from DAOs supplied by DaoManager2.
 * Several getters return the same instance under different names, so callers that use them share
 * that one object. The other services are either passed straight through from DaoManager2 or
 * created lazily on first request inside synchronized getters, and then kept for the life of the
 * singleton.
 */
package com.lormevio.accounting.manager;

import com.lormevio.accounting.repository.BillTypeRepository;
import com.lormevio.accounting.service.BooksTypeDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ShareBooksDao;
import com.lormevio.accounting.service.FormRepository;
import com.lormevio.accounting.service.RepaymentManager;
import com.lormevio.accounting.service.impl.FundAccountRepository;
import com.lormevio.accounting.service.UserBillTypeDao;
import com.lormevio.accounting.service.UserExtraService;
import com.lormevio.accounting.service.UserService;

/**
 * 界面用的数据入口：按业务分组给出各个服务，底下的本地 DAO 都来自 DaoManager2。
 */
public class DataManager {

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DataManager instance;

    private final DaoManager2 daoManager;
    private final ChargeDataService chargeDataService;
    private final AccountDataService accountDataService;

    private DataManager() {
        // The two eagerly built services take their DAOs here, once. Both ChargeDataService and
        // AccountDataService are given the ledger DAO.
        daoManager = DaoManager2.getInstance();
        chargeDataService = new ChargeDataService(daoManager.getLedgerDao(), daoManager.getStatisticsDao());
        accountDataService = new AccountDataService(daoManager.getFundAccountDao(), daoManager.getLedgerDao(),
                daoManager.getCreditExtraDao(), daoManager.getTransferCycleDao(), daoManager.getUserDataDao());
    }

    public static DataManager getInstance() {
        // The first check skips locking once the instance exists. The second check, made under the
        // lock, stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    public ChargeDataService getChargeService() {
        return chargeDataService;
    }

    /**
     * This getter and the next two are aliases of getChargeService and return the very same
     * ChargeDataService.
     */
    public ChargeDataService getChargeItemService() {
        return chargeDataService;
    }

    public ChargeDataService getUserChargeService() {
        return chargeDataService;
    }

    public ChargeDataService getBalanceService() {
        return chargeDataService;
    }

    public AccountDataService getFundAccountService() {
        return accountDataService;
    }

    /**
     * This getter and the three after it return the one AccountDataService built in the
     * constructor.
     */
    public AccountDataService getAccountMoneyService() {
        return accountDataService;
    }

    public AccountDataService getFixedFinanceProductService() {
        return accountDataService;
    }

    public AccountDataService getCreditExtraService() {
        return accountDataService;
    }

    public AccountDataService getTransferCycleService() {
        return accountDataService;
    }

    /**
     * Created on the first call to getFundRepository. Like the other lazy fields below, it is read
     * and written only inside synchronized methods on this object.
     */
    private FundRepository fundRepository;

    /** 资产分析 (净资产曲线) 的数据。 */
    public synchronized FundRepository getFundRepository() {
        if (fundRepository == null) {
            fundRepository = new FundRepository();
        }
        return fundRepository;
    }

    public FundAccountRepository getFundAccountRepository() {
        // The cast requires DaoManager2's fund account DAO to be a FundAccountRepository; any
        // other type throws ClassCastException.
        return (FundAccountRepository) daoManager.getFundAccountDao();
    }

    public UserExtraService getUserExtraService() {
        return daoManager.getUserExtraService();
    }

    public UserService getUserService() {
        return daoManager.getUserService();
    }

    /**
     * Returns the same UserService as getUserService.
     */
    public UserService getLoginService() {
        return daoManager.getUserService();
    }

    public UserBillTypeDao getUserBillTypeService() {
        return daoManager.getUserBillTypeService();
    }

    /**
     * Both fields are filled lazily by their synchronized getters and never reset.
     */
    private BillTypeRepository billTypeRepository;
    private FundBillTypeService fundBillTypeService;

    /** 旧版类别 (bk_bill_type / bk_user_bill)，RxJava 1。 */
    public synchronized BillTypeRepository getBillTypeRepository() {
        if (billTypeRepository == null) {
            billTypeRepository = new BillTypeRepository();
        }
        return billTypeRepository;
    }

    /**
     * Alias that returns the one lazily created BillTypeRepository.
     */
    public BillTypeRepository getUserBillService() {
        return getBillTypeRepository();
    }

    /** 资金账户的默认收支类别。 */
    public synchronized FundBillTypeService getFundBillTypeService() {
        if (fundBillTypeService == null) {
            fundBillTypeService = new FundBillTypeService();
        }
        return fundBillTypeService;
    }

    public BooksTypeDao getBooksTypeService() {
        return daoManager.getBooksTypeDao();
    }

    public ShareBooksDao getShareBooksService() {
        return daoManager.getShareBooksDao();
    }

    private FormRepository formRepository;

    /** 报表页的统计。 */
    public synchronized FormRepository getFormRepository() {
        if (formRepository == null) {
            formRepository = new FormRepository();
        }
        return formRepository;
    }

    /**
     * getFormService and getCreditService both return the single FormRepository.
     */
    public FormRepository getFormService() {
        return getFormRepository();
    }

    /** 信用卡账单月统计 (FormRepository 的信用卡部分)。 */
    public FormRepository getCreditService() {
        return getFormRepository();
    }

    private RepaymentManager repaymentManager;

    /** 信用卡按账单月的分期与还款。 */
    public synchronized RepaymentManager getRepaymentManager() {
        if (repaymentManager == null) {
            // The credit DAO is fetched only when the manager is first requested, not in the
            // constructor.
            repaymentManager = new RepaymentManager(daoManager.getCreditDao());
        }
        return repaymentManager;
    }

    public RepaymentManager getCreditRepaymentService() {
        return getRepaymentManager();
    }

    private ExpenseRepository expenseRepository;

    /** 报销项目与报销流水。 */
    public synchronized ExpenseRepository getExpenseProjectService() {
        if (expenseRepository == null) {
            expenseRepository = new ExpenseRepository();
        }
        return expenseRepository;
    }

    /**
     * The four aliases below all return the one ExpenseRepository. ExpenseRepository has no
     * instance fields, so sharing it shares no state.
     */
    public ExpenseRepository getProjectManager() {
        return getExpenseProjectService();
    }

    public ExpenseRepository getExpenseChargeService() {
        return getExpenseProjectService();
    }

    public ExpenseRepository getChargeManager() {
        return getExpenseProjectService();
    }

    public ExpenseRepository getExpenseService() {
        return getExpenseProjectService();
    }

    private ImageManager imageManager;
    private UserImageManager userImageManager;

    /**
     * Created lazily like the repositories above, so there is one instance per DataManager.
     */
    public synchronized ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManager();
        }
        return imageManager;
    }

    public synchronized UserImageManager getUserImageManager() {
        if (userImageManager == null) {
            userImageManager = new UserImageManager();
        }
        return userImageManager;
    }
}
