/*
 * Runs two chained Hadoop MapReduce jobs that score how similar input files are. The first job
 * counts each whitespace-separated token under the identifier that follows the token "namespace",
 * and writes the counts to a fixed intermediate directory. The second job groups those counts by
 * identifier and buffers them in static arrays. Once the configured number of identifiers has
 * arrived, it compares every pair by cosine similarity and writes the pairs whose truncated
 * percentage exceeds the threshold.
 */
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class Sequence {
    /**
     * Sums the ones emitted for each "ID token" key, which gives that token's count for that
     * identifier.
     */
    public static class IntSumReducer
            extends Reducer<Text,IntWritable,Text,IntWritable> {
        private IntWritable result = new IntWritable();
        public void reduce(Text key, Iterable<IntWritable> values,
                           Context context
        ) throws IOException, InterruptedException {
            int sum = 0;
            for (IntWritable val : values) {
                sum += val.get();
            }
            result.set(sum);
            context.write(key, result);

            // Also sets the first 100 entries of the static std_id table to a single space on
            // every call.
            for(int i =0 ; i < 100 ;i++)
                std_id[i] = " ";
        }

    }

    /**
     * Splits each intermediate line "ID token count" into its three tokens and emits the ID as the
     * key with "token count" as the value, so one reduce call receives all of an identifier's
     * counts. The tab between key and value in the first job's output counts as whitespace here.
     */
    public static  class MiddleMap extends Mapper<Object ,Text ,Text ,Text >{
        private Text ID = new Text();
        private Text keyword = new Text();
        private String token = new String();
        private Text  keyword1 =new Text();

        public void map(Object key, Text value, Context context) throws IOException,InterruptedException {
            StringTokenizer itr = new StringTokenizer(value.toString());
            while (itr.hasMoreTokens()) {
                token = itr.nextToken();
                ID.set(token);
                token = itr.nextToken();
                keyword.set(token);
                token = itr.nextToken();
                keyword1.set(keyword+ " "+token);
                context.write(ID, keyword1);
            }
        }
    }
    /**
     * Buffers each identifier's pairs in the static tables. Only the call that brings student_num
     * up to the NumsStudent setting compares the stored rows, so it sees only the identifiers
     * reduced in this JVM.
     */
    public static class MiddleReducer extends Reducer<Text,Text,Text,Text>{
        private Text result = new Text();
        private Text ID =new Text();
        public void reduce(Text key ,Iterable<Text> values, Context context) throws IOException, InterruptedException{
            int count =0;

            for (Text val : values) {
                String[] strs = val.toString().trim().split("\\s+"); // 用空白字元串分割

                // Keywords go in even columns and their counts in the odd column after each one,
                // so count ends at twice the number of values.
                Array[student_num][count] = strs[0];
                count++;
                Array[student_num][count] = strs[1];
                count++;
            }
            Configuration conf = context.getConfiguration();
            String NumofStudent = conf.get("NumsStudent");
            String TH =conf.get("TH");

            key_num[student_num] = count ;
            std_id[student_num] = key.toString();
            student_num++;

            // once every student has been collected, compare each pair by cosine similarity of keyword counts
            if(student_num == Integer.parseInt(NumofStudent)){
                float Numerator =0 , denominator_a = 0,denominator_b = 0;
                double sum = 0;
                for(int i =0; i < student_num-1 ; i++){
                    for(int j = i+1; j < student_num ; j++){
                        for(int k1 = 0 ; k1 < key_num[i] ; k1 = k1+2){
                            for(int k2 = 0; k2 < key_num[j]; k2 =k2+2){
                                // Only keywords that both identifiers share add to the numerator,
                                // and braces are skipped.
                                if((Array[i][k1].equals(Array[j][k2])) && (Array[i][k1].compareTo("{") !=0) && (Array[i][k1].compareTo("}") !=0)){
                                    Numerator = Numerator + Float.parseFloat(Array[i][k1+1]) * Float.parseFloat(Array[j][k2+1]);
                                }
                                // The squared counts for j are summed only during the first outer
                                // pass (k1 == 0), so each one is added once rather than once per
                                // keyword of i.
                                if((k1 == 0) && (Array[j][k2].compareTo("{") !=0) && (Array[j][k2].compareTo("}") !=0)){
                                    denominator_b = denominator_b + Float.parseFloat(Array[j][k2+1]) * Float.parseFloat(Array[j][k2+1]);
                                }
                            }
                            if( (Array[i][k1].compareTo("{") !=0 ) && ( Array[i][k1].compareTo("}") !=0)){
                                denominator_a = denominator_a +Float.parseFloat(Array[i][k1+1]) * Float.parseFloat(Array[i][k1+1]);
                             }
                        }
                        // Example: counts {x:2, y:1} and {x:1, z:3} give Numerator 2,
                        // denominator_a 5 and denominator_b 10. That is 2 / sqrt(50) ≈ 0.283,
                        // which scales to 28.28 and truncates to 28, so with TH 20 the pair is
                        // written with score 28.
                        sum = ( Numerator / (Math.sqrt(denominator_a) * Math.sqrt(denominator_b)));
                        sum = sum * 100;
                        int score = (int)sum;
                        if( score > Integer.parseInt(TH)){
                            ID.set(std_id[i]+ " " + std_id[j]);
                            result.set(Integer.toString(score));
                            context.write(ID,result);
                        }
                        denominator_a = 0;
                        denominator_b = 0;
                        Numerator =0 ;
                        sum =0 ;
                    }
                }
            }
        }
    }

    /**
     * Emits ("ID  token", 1) for every token from the first "namespace" onward, where ID is the
     * token after the most recent "namespace".
     */
    public static class TokenizerMapper
            extends Mapper<Object, Text, Text, IntWritable> {

        private final static IntWritable one = new IntWritable(1);
        private Text ID = new Text();
        private Text keyword = new Text();
        private String token = new String();
        /**
         * start and ID are fields that persist across map calls. Later lines in the same split are
         * credited to the last ID, and tokens before any "namespace" are dropped.
         */
        private String start = new String();


        public void map(Object key, Text value, Context context
        ) throws IOException, InterruptedException {
            StringTokenizer itr = new StringTokenizer(value.toString());
            while (itr.hasMoreTokens()) {
                token = itr.nextToken();

                // The identifier is consumed here, so it is not counted itself, but "namespace" is
                // counted under the new ID.
                if(token.contentEquals("namespace") && itr.hasMoreTokens()){
                    ID.set(itr.nextToken());
                    start = token;
                }
                if(start.length() !=0){
                    keyword.set(ID + "  " + token);
                    context.write(keyword, one);   // 將單字及出現個數map給writer
                }
            }
        }
    }

    /**
     * Shared by reduce calls in one JVM: up to 100 identifiers, each with 5000 keyword/count
     * pairs, plus the length of each row and the number of rows filled.
     */
    static String[][] Array = new String[100][10000];
    static String std_id[] = new String[100];

    static int key_num[] = new int[100];
    static int student_num = 0;


    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly four arguments must remain after the generic Hadoop options: input path, output
        // path, number of files and threshold.
        if (otherArgs.length != 4) {
            System.err.println("Usage: cheat.jar <in><out>< file nmbers><Cheat Threshold>");
            System.err.println("使用方式: cheat.jar <數入路徑><輸出路徑><文件數目><作弊的門檻值>");
            System.exit(2);
        }


        Path outputPath =new Path ("/HW_temp/");
        Path FinalPath = new Path (otherArgs[1]);
        // Both output directories are deleted recursively, because FileOutputFormat will not write
        // into an existing directory.
        FinalPath.getFileSystem(conf).delete(FinalPath,true) ;
        outputPath.getFileSystem(conf).delete(outputPath,true) ;


        // These are set before the jobs are created, because each Job works from its own copy of
        // conf.
        conf.set("NumsStudent",otherArgs[2]);
        conf.set("TH",otherArgs[3]);

        Job job = new Job(conf , "Start");

        job.setJarByClass(Sequence.class);
        job.setMapperClass(TokenizerMapper.class);
        job.setReducerClass(IntSumReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);


            FileInputFormat.addInputPath(job, new Path(otherArgs[0]));  // 傳入 執行程式時 輸入的路徑 為輸入

        FileOutputFormat.setOutputPath(job, outputPath); // 傳入路徑可以自訂名稱 再執行輸出路徑設為輸入
        // The second job runs only if the first succeeds, and it reads the first job's output
        // directory as its input.
        if(!job.waitForCompletion(true)) System.exit(1);

        Job job2 = new Job(conf,"Metadata");
        job2.setJarByClass(Sequence.class);

        job2.setMapperClass(MiddleMap.class);
        job2.setReducerClass(MiddleReducer.class);

        job2.setOutputKeyClass(Text.class);
        job2.setOutputValueClass(Text.class);

        FileInputFormat.addInputPath(job2,outputPath);
        FileOutputFormat.setOutputPath(job2,FinalPath);

        System.exit(job2.waitForCompletion(true) ? 0 : 1);

    }
}
