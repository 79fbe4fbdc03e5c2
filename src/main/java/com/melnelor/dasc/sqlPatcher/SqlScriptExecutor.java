/*
 * At startup, checks that each SQL patch script packaged under patch/ for the current database
 * platform has a record in the execution log, and stops the JVM if any does not. The platform
 * comes from the datasource driver class name. It must be set before the file filter runs, because
 * the filter reads it. The filter keeps names that match the patch pattern, carry the platform
 * suffix and are not reported by existsByName. The comparator orders them by date and then serial,
 * and the names left are logged.
 */
package com.melnelor.dasc.sqlPatcher;

import com.alibaba.fastjson.JSON;
import com.melnelor.bdf.util.base.ArrayUtil;
import com.melnelor.dasc.sqlPatcher.api.SqlScriptExeLogDmn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

/**
 * sql脚本执行器
 */

@Component
class SqlScriptExecutor {

    private static final String PLATFROM_MYSQL = "mysql";
    private static final String PLATFROM_ORACLE = "oracle";
    private static final String PLATFROM_POSTGRE = "postgre";
    private static final String PLATFROM_DAMENG = "dm";
    private static final String PLATFROM_KINGBASE8 = "kingbase8";
    private static final String PLATFROM_GBASE = "gbase";
    private static final String PLATFROM_UNKNOWN = "unknown";
    Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    SqlScriptExeLogDmn sqlScriptExeLogDmn;
    /**
     * Groups 1-3 hold the year, month and day, group 4 an optional underscore and serial, and
     * group 5 the platform. For example, patch_2020_01_15_2_mysql.sql gives 2020, 01, 15, _2 and
     * mysql.
     */
    Pattern sqlScriptPattern = Pattern.compile("^patch_(\\d{4})_(\\d{2})_(\\d{2})(_\\d+)?_(\\w+).sql$");

    @Value("${spring.datasource.driver-class-name}")
    private String driverClass;
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String pass;
    /**
     * Stays "unknown" when no driver substring matches; the filter then accepts only scripts whose
     * suffix is literally unknown.
     */
    private String platform = PLATFROM_UNKNOWN;


    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Names that do not match, or whose date cannot be parsed, sort after valid ones. Scripts with
     * the same date are ordered by serial, and a missing serial counts as -1. So
     * patch_2020_01_15_mysql.sql comes before patch_2020_01_15_0_mysql.sql.
     */
    Comparator<File> defaultComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            Matcher match = sqlScriptPattern.matcher(o1.getName());
            if (!match.find()) return 1;
            long time1 = getScriptDateTime(o1.getName(), match);
            if (time1 == 0) return 1;
            Matcher match2 = sqlScriptPattern.matcher(o2.getName());
            if (!match2.find()) return -1;
            long time2 = getScriptDateTime(o2.getName(), match2);
            if (time2 == 0) return -1;
            if (time1 == time2) {
                return getSerNu(match) - getSerNu(match2);
            }
            if (time1 > time2) return 1;
            else return -1;
        }
    };

    /**
     * Drops the leading underscore, so "_12" gives 12. A serial too large for an int throws
     * NumberFormatException.
     */
    int getSerNu(Matcher match) {
        if (match.group(4) == null) {
            return -1;
        }
        return Integer.valueOf(match.group(4).substring(1));
    }

    /**
     * Rebuilds yyyy-MM-dd from the captured groups and returns epoch milliseconds for midnight in
     * the default time zone. It returns 0 when parsing fails, which the comparator treats as
     * unordered.
     */
    long getScriptDateTime(String fileName, Matcher match) {
        String dateString = String.format("%s-%s-%s", match.group(1), match.group(2), match.group(3));
        Date d1 = null;
        try {
            d1 = sdf.parse(dateString);
        } catch (ParseException e) {
            return 0;
        }
        return d1.getTime();
    }

    @PostConstruct
    public void dataInit() throws IOException {
        try {
            determinePaltfrom(driverClass);
            // If patch/ is not on the classpath, the check is skipped and startup goes on.
            URL templateUri = getClass().getClassLoader().getResource("patch/");
            if(templateUri == null) {
                System.out.println("initSqlFolder not exists");
                return;
            }
            File sqlFolder;
            if (ResourceUtils.isJarURL(templateUri)) {
                // In a packaged archive patch/ holds entries, not files: they are copied to a
                // temporary folder, removed at exit, and checked there.
                sqlFolder = Files.createTempDirectory("patch").toFile();
                sqlFolder.deleteOnExit();
                for (Resource resource : new PathMatchingResourcePatternResolver(getClass().getClassLoader())
                        .getResources("classpath:patch/*")) {
                    File script = new File(sqlFolder, resource.getFilename());
                    script.deleteOnExit();
                    try (InputStream in = resource.getInputStream()) {
                        Files.copy(in, script.toPath());
                    }
                }
            } else {
                // An unpacked classpath directory is read in place.
                sqlFolder = new File(templateUri.toURI());
            }
            // The filter looks up each name that matches the platform in the log. A lookup failure
            // is rethrown as IllegalStateException and propagates out of dataInit.
            File[] scriptFiles = sqlFolder.listFiles(getFileNameFilter());
            // Sorting only changes the order of the names in the log message.
            Arrays.sort(scriptFiles, defaultComparator);
            if(!ArrayUtil.isEmpty(scriptFiles)) {
                String fileNames = listFileNames(scriptFiles);
                logger.error("检查到有未执行的补丁脚本{}", fileNames);
                // Exits with status 1 when any unrecorded script remains, so the application never
                // finishes starting.
                System.exit(1);
            }
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
    }
    /**
     * Returns a JSON array of the names of entries that exist and are regular files; other entries
     * are left out without a gap.
     */
    String listFileNames(File[] files){
        List<String> fileNames = new ArrayList<>();
        if(!ArrayUtil.isEmpty(files)){
            for(File file:files){
                if(file!=null && file.exists() && file.isFile()){
                    fileNames.add(file.getName());
                }
            }
        }
        return JSON.toJSONString(fileNames);
    }



    /**
     * Reads the file in 1024-byte chunks into the charset detector until it reports done or the
     * end of the file is reached. It falls back to GBK when no charset is detected.
     */
    public String determineFileEncode(File sqlFile) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);

        byte[] buf = new byte[1024];
        int nread;
        try (InputStream in = new FileInputStream(sqlFile)) {
            while ((nread = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
        }
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        if (encoding == null) {
            encoding = "GBK";
        }
        detector.reset();
        return encoding;
    }

    /**
     * Substring checks run in this order and the first match wins. So a driver name containing
     * both "dm" and "gbase" is classed as dm.
     */
    private void determinePaltfrom(String driverClass) {
        String lowerDriver = driverClass.toLowerCase();
        if (lowerDriver.contains("mysql")){
            platform = PLATFROM_MYSQL;
        }else if (lowerDriver.contains("oracle")){
            platform = PLATFROM_ORACLE;
        }else if (lowerDriver.contains("postgre")){
            platform = PLATFROM_POSTGRE;
        }else if (lowerDriver.contains("dm")){
            platform = PLATFROM_DAMENG;
        }else if (lowerDriver.contains(PLATFROM_KINGBASE8)){
            platform = PLATFROM_KINGBASE8;
        }else if (lowerDriver.contains(PLATFROM_GBASE)){
            platform = PLATFROM_GBASE;
        }
    }


    public FilenameFilter getFileNameFilter(){
        return  new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // A name is accepted only if the pattern matches, group 5 equals the platform
                // exactly, and the log does not already hold the name.
                boolean right = false;
                try {
                    Matcher matcher = sqlScriptPattern.matcher(name);
                    right = matcher.find() && platform.equals(matcher.group(5));
                    if(right){
                        right = !sqlScriptExeLogDmn.existsByName(name);
                    }
                } catch (Exception e){
                    throw new IllegalStateException(e);
                }
                return right;
            }
        };
    }

}
