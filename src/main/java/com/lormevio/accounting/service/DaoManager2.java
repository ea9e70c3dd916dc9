/*
 * Creates, on first request, one process-wide registry that builds every local data service
 * implementation, wires in its dependencies and hands the services out through getters. All
 * services are created eagerly inside the private constructor, in dependency order. The fields are
 * final, so every caller receives the same objects for the life of the process. Several getters
 * are aliases that return one shared instance under different names.
 */
package com.lormevio.accounting.service;

import com.lormevio.accounting.service.impl.AutoConfigRepositoryImpl;
import com.lormevio.accounting.service.impl.BooksTypeDataSourceImpl;
import com.lormevio.accounting.service.impl.BudgetDataImpl;
import com.lormevio.accounting.service.impl.ChargeImageDataImpl;
import com.lormevio.accounting.service.impl.ChargeStatistics;
import com.lormevio.accounting.service.impl.CreditExtraManager;
import com.lormevio.accounting.service.impl.CreditRepaymentRepository;
import com.lormevio.accounting.service.impl.DbMemberChargeStore;
import com.lormevio.accounting.service.impl.DbMemberStore;
import com.lormevio.accounting.service.impl.DbRemindStore;
import com.lormevio.accounting.service.impl.FixedFinanceRepository;
import com.lormevio.accounting.service.impl.FundAccountRepository;
import com.lormevio.accounting.service.impl.LoanOwedServiceImpl;
import com.lormevio.accounting.service.impl.RecycleBinManager;
import com.lormevio.accounting.service.impl.SearchHistoryRepositoryImpl;
import com.lormevio.accounting.service.impl.ShareBooksFriendsMarkRepositoryImpl;
import com.lormevio.accounting.service.impl.ShareBooksMemberRepositoryImpl;
import com.lormevio.accounting.service.impl.ShareBooksRepository;
import com.lormevio.accounting.service.impl.SyncDataManager;
import com.lormevio.accounting.service.impl.TransferRepository;
import com.lormevio.accounting.service.impl.UserBillTypeServiceImpl;
import com.lormevio.accounting.service.impl.UserChargeService;
import com.lormevio.accounting.service.impl.UserExtraServiceImpl;
import com.lormevio.accounting.service.impl.UserRepository;
import com.lormevio.accounting.service.impl.WishChargeRepository;
import com.lormevio.accounting.service.impl.WishRepository;

/**
 * Holds one instance of every local data service. All of them share the same version source
 * (SyncDataManager), so each write is stamped from one per-user version counter.
 */
public class DaoManager2 {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built registry.
     */
    private static volatile DaoManager2 instance;

    private final UserDataDao userDataDao;
    private final UserService userService;
    private final UserExtraService userExtraService;
    private final ChargeService chargeService;
    private final StatisticsDao statisticsDao;
    private final FundAccountDao fundAccountDao;
    private final UserBillTypeDao userBillTypeDao;
    private final BooksTypeDao booksTypeDao;
    private final ShareBooksDao shareBooksDao;
    private final ShareBooksMemberDao shareBooksMemberDao;
    private final ShareBooksFriendsMarkDao shareBooksFriendsMarkDao;
    private final MemberDao memberDao;
    private final MemberChargeDao memberChargeDao;
    private final BudgetDao budgetDao;
    private final LoanOwedDao loanOwedDao;
    private final CreditRepaymentDao creditRepaymentDao;
    private final CreditExtraDao creditExtraDao;
    private final FixedFinanceProductDao fixedFinanceProductDao;
    private final TransferCycleDao transferCycleDao;
    private final RemindDao remindDao;
    private final SearchHistoryDao searchHistoryDao;
    private final RecycleBinDao recycleBinDao;
    private final AutoConfigDao autoConfigDao;
    private final ChargeImageService chargeImageService;
    private final WishDao wishDao;
    private final WishChargeDao wishChargeDao;

    private DaoManager2() {
        // Must be created first, because almost every service below takes it as a constructor
        // argument.
        userDataDao = new SyncDataManager();
        userService = new UserRepository(userDataDao);
        // This service, ChargeStatistics, SearchHistoryRepositoryImpl and ChargeImageDataImpl are
        // built without the shared userDataDao.
        userExtraService = new UserExtraServiceImpl();
        // Needs userService, so the user service must be assigned before this line.
        chargeService = new UserChargeService(userDataDao, userService);
        statisticsDao = new ChargeStatistics();
        fundAccountDao = new FundAccountRepository(userDataDao);
        userBillTypeDao = new UserBillTypeServiceImpl(userDataDao);
        booksTypeDao = new BooksTypeDataSourceImpl(userDataDao);
        shareBooksDao = new ShareBooksRepository(userDataDao);
        shareBooksMemberDao = new ShareBooksMemberRepositoryImpl(userDataDao);
        shareBooksFriendsMarkDao = new ShareBooksFriendsMarkRepositoryImpl(userDataDao);
        memberDao = new DbMemberStore(userDataDao);
        memberChargeDao = new DbMemberChargeStore(userDataDao);
        budgetDao = new BudgetDataImpl(userDataDao);
        loanOwedDao = new LoanOwedServiceImpl(userDataDao);
        creditRepaymentDao = new CreditRepaymentRepository(userDataDao);
        // Depends on chargeService as well as userDataDao, so it must stay after the charge
        // service is created.
        creditExtraDao = new CreditExtraManager(userDataDao, chargeService);
        fixedFinanceProductDao = new FixedFinanceRepository(userDataDao);
        transferCycleDao = new TransferRepository(userDataDao);
        remindDao = new DbRemindStore(userDataDao);
        searchHistoryDao = new SearchHistoryRepositoryImpl();
        recycleBinDao = new RecycleBinManager(userDataDao);
        autoConfigDao = new AutoConfigRepositoryImpl(userDataDao);
        chargeImageService = new ChargeImageDataImpl();
        wishDao = new WishRepository(userDataDao);
        wishChargeDao = new WishChargeRepository(userDataDao);
    }

    public static DaoManager2 getInstance() {
        // The first check avoids taking the lock once the instance exists. The second check,
        // inside the lock, stops two threads that both saw null from building two registries.
        if (instance == null) {
            synchronized (DaoManager2.class) {
                if (instance == null) {
                    instance = new DaoManager2();
                }
            }
        }
        return instance;
    }

    public UserDataDao getUserDataDao() {
        return userDataDao;
    }

    public UserService getUserService() {
        return userService;
    }

    public UserExtraService getUserExtraService() {
        return userExtraService;
    }

    /**
     * Returns the charge service under a different name; it is the same object as the
     * chargeService field.
     */
    public ChargeService getLedgerDao() {
        return chargeService;
    }

    public StatisticsDao getStatisticsDao() {
        return statisticsDao;
    }

    /**
     * getAccountDao, getFundAccountDao and getFundAccountService all return the one fundAccountDao
     * instance.
     */
    public FundAccountDao getAccountDao() {
        return fundAccountDao;
    }

    public FundAccountDao getFundAccountDao() {
        return fundAccountDao;
    }

    public FundAccountDao getFundAccountService() {
        return fundAccountDao;
    }

    public UserBillTypeDao getUserBillTypeService() {
        return userBillTypeDao;
    }

    public BooksTypeDao getBooksTypeDao() {
        return booksTypeDao;
    }

    public ShareBooksDao getShareBooksDao() {
        return shareBooksDao;
    }

    public ShareBooksMemberDao getShareBooksMemberDao() {
        return shareBooksMemberDao;
    }

    public ShareBooksFriendsMarkDao getShareBooksFriendsMarkDao() {
        return shareBooksFriendsMarkDao;
    }

    public MemberDao getMemberDao() {
        return memberDao;
    }

    public MemberChargeDao getMemberChargeDao() {
        return memberChargeDao;
    }

    public BudgetDao getBudgetDao() {
        return budgetDao;
    }

    public LoanOwedDao getLoanOwedDao() {
        return loanOwedDao;
    }

    /**
     * getCreditDao and getRepaymentDao return the same CreditRepaymentDao instance.
     */
    public CreditRepaymentDao getCreditDao() {
        return creditRepaymentDao;
    }

    public CreditRepaymentDao getRepaymentDao() {
        return creditRepaymentDao;
    }

    public FixedFinanceProductDao getFixedFinanceProductDao() {
        return fixedFinanceProductDao;
    }

    public TransferCycleDao getTransferCycleDao() {
        return transferCycleDao;
    }

    public RemindDao getRemindDao() {
        return remindDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public RecycleBinDao getRecycleBinDao() {
        return recycleBinDao;
    }

    public AutoConfigDao getAutoConfigDao() {
        return autoConfigDao;
    }

    public ChargeImageService getChargeImageService() {
        return chargeImageService;
    }

    public WishDao getWishDao() {
        return wishDao;
    }

    /**
     * Alias of getWishDao, returning the same object.
     */
    public WishDao getWishService() {
        return wishDao;
    }

    public WishChargeDao getWishChargeDao() {
        return wishChargeDao;
    }

    /**
     * Alias of getWishChargeDao, returning the same object.
     */
    public WishChargeDao getWishChargeService() {
        return wishChargeDao;
    }

    public CreditExtraDao getCreditExtraDao() {
        return creditExtraDao;
    }
}
