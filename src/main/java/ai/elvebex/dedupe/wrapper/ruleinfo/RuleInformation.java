package ai.elvebex.dedupe.wrapper.ruleinfo;

import ai.elvebex.dedupe.utility.exceptions.MandatoryKeyNotPresent;
import ai.elvebex.dedupe.utility.exceptions.NoRuleInformationException;
import ai.elvebex.dedupe.wrapper.ruleinfo.request.RequestClass;
import ai.elvebex.dedupe.wrapper.ruleinfo.response.Body;
import ai.elvebex.dedupe.wrapper.ruleinfo.response.MatchParams;
import ai.elvebex.dedupe.wrapper.ruleinfo.response.MisMatchParams;
import ai.elvebex.dedupe.wrapper.ruleinfo.response.ResponseClass;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Builds rule descriptions from the classpath resource individual_rules.csv. For each rule it
 * lists the fields that must match and the fields that must differ.
 */
public class RuleInformation {
    public ResponseClass myHandler(RequestClass request) {
        Gson gson = new Gson();
        String line= new String();
        String splitBy = ",";
        // The list order maps CSV columns: column i holds the code for searchableFields.get(i).
        // Columns 8 and 9 are the rule id and category, so reordering or inserting entries remaps
        // every column.
        ArrayList<String> searchableFields = new ArrayList<String>();
        searchableFields.add("pan");
        searchableFields.add("aadhar");
        searchableFields.add("passport");
        searchableFields.add("voterId");
        searchableFields.add("dob");
        searchableFields.add("email");
        searchableFields.add("phone");
        searchableFields.add("name");
        JsonObject matchParams = new JsonObject();
        JsonObject misMatchParams = new JsonObject();
        ResponseClass response = new ResponseClass();
        Body body = new Body();

        ClassLoader classLoader = this.getClass().getClassLoader();

        try ( InputStream fis = classLoader.getResourceAsStream("individual_rules.csv");
                     InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                     CSVReader csvReader = new CSVReader(isr);
        ) {
            String[] nextRecord;
            // skip the header row
            csvReader.readNext();
            Integer ruleid = request.getMatchRule();
            boolean showAllRules = request.getShowAllRules();

                if(!showAllRules){
                  //Find by rule id
                    if(ruleid != null) {
                        body.setRuleId(ruleid);
                        while ((nextRecord = csvReader.readNext()) != null) {
                            // Comparing int with the Integer unboxes it, so this is a numeric
                            // comparison. A non-numeric rule-id cell throws NumberFormatException,
                            // which none of the catches below handle.
                            if(Integer.parseInt(nextRecord[8])!= request.getMatchRule()){
                                continue;
                            }
                            for(int i = 0 ; i<searchableFields.size(); i++){
                                String record = nextRecord[i];
                                System.out.println(searchableFields.get(i) + ": " + nextRecord[i]);
                                // Codes: "1" gives EM and "3" gives PM, both in matchParams; "2"
                                // gives NM in misMatchParams. Any other value, including empty,
                                // leaves the field out of both. For example, cells 1,2,,3 give pan
                                // EM, aadhar NM, voterId PM.
                                if(nextRecord[i].equals("1") || nextRecord[i].equals("3")){
                                    if(nextRecord[i].equals("1")){
                                        matchParams.addProperty(searchableFields.get(i),"EM");
                                    }else{
                                        matchParams.addProperty(searchableFields.get(i),"PM");
                                    }
                                }else if(nextRecord[i].equals("2")){
                                    misMatchParams.addProperty(searchableFields.get(i),"NM");
                                }else{
                                    continue;
                                }
                            }

                            String category = nextRecord[9];
                            body.setCategory(category);
                            // only the first matching rule row is used
                            break;
                        }
                        // An unknown rule id leaves both objects empty. A found row with no code
                        // in 1-3 looks the same, so it is also reported as not existing.
                        if(!(matchParams.size()>0 || misMatchParams.size()>0)){
                            throw new NoRuleInformationException("Rule number doesnot exist.");
                        }

                        // Only a non-empty set is converted, so a rule with no mismatch fields
                        // leaves mismatchParams unset, and likewise for matchParams.
                        if(matchParams.size()>0){
                            MatchParams matchParams1 = gson.fromJson(matchParams.toString(), MatchParams.class);
                            body.setMatchParams(matchParams1);
                        }

                        if(misMatchParams.size()>0) {
                            MisMatchParams misMatchParams1 = gson.fromJson(misMatchParams.toString(), MisMatchParams.class);
                            body.setMismatchParams(misMatchParams1);
                        }
                        System.out.println(body.getMatchParams());
                        System.out.println(body.getMismatchParams());
                        System.out.println(body.getRuleId());


                        ArrayList<Body> arr = new ArrayList<Body>();

                        arr.add(body);

                        response.setBody(arr);
                        response.setResponseCode(200);
                        response.setResponseMessage("Success");

                        return response;
                    }else{
                        // With showAllRules false, a missing matchRule is a client error and gets
                        // a 400.
                        throw new MandatoryKeyNotPresent("matchRule key is not present in request body");
                    }


                }else{
                //load all the data

                    ArrayList<Body> arr = new ArrayList<Body>();
                    // Every data row becomes one Body in file order, so a duplicated rule id
                    // appears more than once.
                    while ((nextRecord = csvReader.readNext()) != null) {
                        // New objects for each row keep one rule's fields from leaking into the
                        // next.
                        JsonObject matchParam = new JsonObject();
                        JsonObject misMatchParam = new JsonObject();
                        Body tempbody = new Body();
                        Integer ruleNo = Integer.parseInt(nextRecord[8]);
                        tempbody.setRuleId(ruleNo);
                        for(int i = 0 ; i<searchableFields.size(); i++){
                            String record = nextRecord[i];

                            if(nextRecord[i].equals("1") || nextRecord[i].equals("3")){
                                if(nextRecord[i].equals("1")){
                                    matchParam.addProperty(searchableFields.get(i),"EM");
                                }else{
                                    matchParam.addProperty(searchableFields.get(i),"PM");
                                }
                            }else if(nextRecord[i].equals("2")){
                                misMatchParam.addProperty(searchableFields.get(i),"NM");
                            }else{
                                continue;
                            }
                        }

                        String category = nextRecord[9];
                        tempbody.setCategory(category);
                        // Unlike the single-rule path, both param sets are always set here, even
                        // when empty.
                        MatchParams matchParam1 = gson.fromJson(matchParam.toString(), MatchParams.class);
                        tempbody.setMatchParams(matchParam1);
                        MisMatchParams misMatchParam1 = gson.fromJson(misMatchParam.toString(), MisMatchParams.class);
                        tempbody.setMismatchParams(misMatchParam1);
                        arr.add(tempbody);
                    }
                    response.setBody(arr);
                    response.setResponseCode(200);
                    response.setResponseMessage("Success");
                    return response;
                }


        }catch (NoRuleInformationException e) {
            response.setResponseCode(200);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        }catch(MandatoryKeyNotPresent e){
            response.setResponseCode(400);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        }
        catch (FileNotFoundException e){
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
            return response;
        }
        catch (IOException | CsvValidationException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
            return response;
        }

    }

    }
